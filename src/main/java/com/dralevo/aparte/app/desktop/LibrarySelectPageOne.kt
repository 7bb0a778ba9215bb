/*
 * Adapts the library presenter's selectPage into a plain function value that takes a page number.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.library.LibraryPresenter

internal class LibrarySelectPageOne(private val library: LibraryPresenter) : Function1<Long, Unit> {
    override fun invoke(page: Long) = library.selectPage(page)
}
