package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.PageImports
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun LibraryPresenter.importFiles(
    importer: PageImports,
    chosen: List<String>,
    group: MeetingGroup?,
) {
    val done = importer.import(chosen, group?.id)
    // With nothing imported, state and expansion stay untouched.
    val first = done.firstOrNull() ?: return
    expand(group?.id)
    val ids = done.map { it.page.id }
    // File counts add across all results; for example, 2 and 3 files give 5.
    val notice = ImportNotice(ids, first.source, group?.name, done.sumOf { it.files })
    _state.update {
        // Incrementing requests gives each import a distinct nonce, even when importedId repeats.
        it.copy(
            sheet = null,
            menu = null,
            selection = emptySet(),
            importedId = first.page.id,
            importNonce = ++requests,
            drag = null,
            imported = notice,
        )
    }
    delay(importNoticeMs)
    // Only clear our own notice; another one may have taken its place meanwhile.
    _state.update { if (it.imported === notice) it.copy(imported = null) else it }
}
