package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.Page
import kotlinx.coroutines.flow.update

/** Load page [pageId]'s body, opening it through [locks] when locked, into the editor state. */
internal suspend fun NotePresenter.load(
    page: Page?,
    pageId: Long,
) {
    // Metadata comes from the argument first, then the cached list, then storage.
    val meta = page ?: known.firstOrNull { it.id == pageId } ?: pages.page(pageId)
    val locked = meta?.locked == true
    val body =
        when {
            !locked -> pages.text(pageId)
            // With no lock handler a locked body stays null, so the page shows as unloaded and
            // needing a PIN.
            locks == null -> null
            else -> locks.open(pages.rawText(pageId).orEmpty())
        }
    _state.update {
        // If another page was opened during loading, this result is dropped.
        if (it.pageId != pageId) {
            it
        } else {
            it.copy(
                title = meta?.title ?: it.title,
                kind = meta?.kind ?: it.kind,
                groupId = meta?.groupId,
                text = body ?: "",
                loaded = body != null,
                locked = locked,
                hidden = body == null,
            )
        }
    }
    // A lock requested while this page was loading is applied now.
    if (lockAfterLoad == pageId) {
        lockAfterLoad = null
        lockNote()
    }
}
