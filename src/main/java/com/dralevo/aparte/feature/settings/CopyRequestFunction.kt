package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.copyRequest] into a `() -> Unit`. */
internal class CopyRequestFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Does nothing but forward, so any guarding must happen in the presenter.
     */
    override fun invoke() = presenter.copyRequest()
}
