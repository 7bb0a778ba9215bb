package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.cancelDisconnect] into a `() -> Unit`. */
internal class CancelDisconnectFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Any exception thrown by the presenter passes straight through to whoever invoked this.
     */
    override fun invoke() = presenter.cancelDisconnect()
}
