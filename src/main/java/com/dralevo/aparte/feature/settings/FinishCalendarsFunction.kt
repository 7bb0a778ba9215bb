package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.finishCalendars] into a `() -> Unit`. */
internal class FinishCalendarsFunction(private val presenter: AccountsPresenter) : () -> Unit {
    /**
     * Runs synchronously on the caller's thread, because no dispatching happens in this adapter.
     */
    override fun invoke() = presenter.finishCalendars()
}
