package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.cancelNickname] into a `() -> Unit`. */
internal class CancelNicknameFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Each call reaches the presenter, with no check here for repeats or current state.
     */
    override fun invoke() = presenter.cancelNickname()
}
