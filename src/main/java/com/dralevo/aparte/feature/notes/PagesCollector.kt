package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.Page

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Keeps the selected page's presentation current as the catalog changes:
 * title, kind and group follow the page, a lock toggle reloads the text,
 * and any other update refreshes it.
 */
internal class PagesCollector(
    private val presenter: NotePresenter,
) : FlowCollector<List<Page>> {
    override suspend fun emit(value: List<Page>) {
        val pages = value
        val id = presenter._state.value.pageId
        // Read before known is replaced; the lock and update checks compare against it.
        val before = presenter.known.firstOrNull { it.id == id }
        presenter.known = pages
        if (id == null) return
        val page = pages.firstOrNull { it.id == id }
        if (page == null) {
            // The page no longer exists: clear everything but the mode.
            presenter._state.update { NoteUiState(mode = it.mode) }
            return
        }
        presenter._state.update {
            it.copy(title = page.title, kind = page.kind, groupId = page.groupId)
        }
        // A lock toggle wins over an update change; without an earlier snapshot neither fires.
        if (before != null && before.locked != page.locked) {
            presenter.load(id, page)
        } else if (before != null && before.updatedAt != page.updatedAt) {
            presenter.refresh(id)
        }
    }
}
