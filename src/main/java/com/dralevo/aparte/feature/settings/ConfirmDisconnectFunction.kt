package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.confirmDisconnect] into a `() -> Unit`. */
internal class ConfirmDisconnectFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Each invocation forwards, so any confirmation guard must happen in the presenter.
     */
    override fun invoke() = presenter.confirmDisconnect()
}
