package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.continueInBrowser] into a `() -> Unit`. */
internal class ContinueInBrowserFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Every invocation forwards again, so a double tap reaches the presenter twice.
     */
    override fun invoke() = presenter.continueInBrowser()
}
