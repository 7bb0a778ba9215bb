package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.PageRepository

/** Deletes the page the sheet points at. */
suspend fun deletePage(store: PageRepository, sheet: LibrarySheet.DeletePage) {
    store.delete(sheet.id)
}
