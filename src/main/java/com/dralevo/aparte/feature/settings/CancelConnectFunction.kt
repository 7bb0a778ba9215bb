package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.cancelConnect] into a `() -> Unit`. */
internal class CancelConnectFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Holds the presenter for its whole lifetime, so it calls that same instance.
     */
    override fun invoke() = presenter.cancelConnect()
}
