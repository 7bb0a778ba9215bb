package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.Page

/**
 * Arguments are swapped, so pages sort newest updatedAt first.
 */
class LibraryQueriesNoteListComparator :
    Comparator<Page> {
    override fun compare(a: Page, b: Page): Int = compareValues(b.updatedAt, a.updatedAt)
}
