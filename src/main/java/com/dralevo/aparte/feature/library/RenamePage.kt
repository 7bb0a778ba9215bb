package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.PageRepository

/** Renames the page the sheet was opened for, stamped with the current wall-clock time. */
suspend fun LibraryPresenter.renamePage(
    store: PageRepository,
    sheet: LibrarySheet.RenamePage,
    text: String,
) {
    // The sheet's id picks the page; the text is passed as given.
    store.rename(sheet.id, text, wallClock.epochMillis())
}
