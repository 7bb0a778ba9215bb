package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.flow.update

/**
 * Creates a page whose body comes from the kind's template, then opens it with
 * a fresh request id and an empty selection.
 */
suspend fun confirmNewPage(
    store: PageRepository,
    name: String,
    kind: PageKind,
    sheet: LibrarySheet.NewPage,
    now: Long,
    presenter: LibraryPresenter,
) {
    val groupId = sheet.groupId
    val body = PageTemplates.text(kind = kind, title = name, now = now, zone = presenter.format.timeZone)
    val created = store.create(title = name, kind = kind, groupId = groupId, text = body, now = now) ?: return
    // If creation returned null, the sheet, menu and selection are left as they are. Each open
    // bumps the request counter, so reopening the same page id still gives a new request value.
    presenter._state.update {
        it.copy(
            sheet = null,
            menu = null,
            selected = emptySet(),
            opened = created.id,
            openedRequest = ++presenter.requests,
        )
    }
}
