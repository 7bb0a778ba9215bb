package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.copyLink] into a `() -> Unit`. */
internal class CopyLinkFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Any exception thrown by the presenter passes straight through to whoever invoked this.
     */
    override fun invoke() = presenter.copyLink()
}
