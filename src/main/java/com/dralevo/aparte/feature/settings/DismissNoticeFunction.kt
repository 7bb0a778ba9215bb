package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.dismissNotice] into a `() -> Unit`. */
internal class DismissNoticeFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * The inferred return type must stay Unit, or this override no longer compiles.
     */
    override fun invoke() = presenter.dismissNotice()
}
