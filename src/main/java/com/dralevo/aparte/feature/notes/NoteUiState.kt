package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.PageKind

/**
 * Everything the note screen draws.
 *
 * `document` is derived rather than stored, so there's still only one copy of the text.
 */
data class NoteUiState(
    val pageId: Long? = null,
    val title: String = "",
    val kind: PageKind = PageKind.PLAIN,
    val groupId: Long? = null,
    val text: String = "",
    val loaded: Boolean = false,
    val mode: NoteMode = NoteMode.PREVIEW,
    /** The lines currently flashing. */
    val flash: Set<Int> = emptySet(),
    /** Bumped per request, so flashing the same lines again still re-triggers. */
    val flashRequest: Long = 0,
    val locked: Boolean = false,
    val hidden: Boolean = false,
    /** Whatever lock dialog is up, if any. */
    val prompt: LockPrompt? = null,
    val lockBusy: Boolean = false,
    val lockError: String? = null,
    val dropped: DroppedFiles? = null,
) {
    /**
     * A getter, so the text is parsed again on every access and can't go stale after an edit.
     * Equality and copy ignore it, since only constructor properties count.
     */
    val document: NoteDocument get() = NoteDocument.parse(text)

    /** Only a loaded note that isn't hidden can be printed. */
    val printable: Boolean get() = pageId != null && loaded && !hidden
}
