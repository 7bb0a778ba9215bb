package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.syncNow] into a `() -> Unit`. */
internal class SyncNowFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * The inferred return type must stay Unit, or this override no longer compiles.
     */
    override fun invoke() = presenter.syncNow()
}
