package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.reopen] into a `() -> Unit`. */
internal class ReopenFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * The presenter method must return Unit for this expression body to override.
     */
    override fun invoke() = presenter.reopen()
}
