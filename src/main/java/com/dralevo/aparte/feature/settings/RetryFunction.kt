package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.retry] into a `() -> Unit`. */
internal class RetryFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Every invocation forwards again, so a repeated retry reaches the presenter twice.
     */
    override fun invoke() = presenter.retry()
}
