package com.dralevo.aparte.feature.notes

/** Bring files into the note and reference each from the page. */
internal suspend fun NoteAssistant.attachFiles(store: NoteAttachments, pageId: Long, paths: List<String>) {
    // The page references the returned names, not the given paths.
    val names = store.add(pageId, paths)
    // Only what was actually added is referenced from the page.
    if (names.isNotEmpty()) attachNames(pageId, names)
}
