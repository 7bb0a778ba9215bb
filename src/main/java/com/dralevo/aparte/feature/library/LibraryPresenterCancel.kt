package com.dralevo.aparte.feature.library

/**
 * Lets presenter.cancel be passed wherever a () -> Unit is expected.
 */
private class LibraryPresenterCancel(private val presenter: LibraryPresenter) : () -> Unit {
    override fun invoke() = presenter.cancel()
}
