/*
 * Forwards a page number to the library presenter's selectPage, in the same way as
 * LibrarySelectPageOne.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.library.LibraryPresenter

internal class LibrarySelectPageTwo(private val library: LibraryPresenter) : Function1<Long, Unit> {
    override fun invoke(page: Long) = library.selectPage(page)
}
