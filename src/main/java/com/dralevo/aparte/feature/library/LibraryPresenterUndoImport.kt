package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.PageRepository

/** Removes the pages an import brought in. */
suspend fun undoImportPages(notice: ImportNotice, store: PageRepository) {
    // Pages are deleted one at a time, so if a delete throws, the earlier ones stay deleted.
    for (id in notice.pages) store.delete(id)
}
