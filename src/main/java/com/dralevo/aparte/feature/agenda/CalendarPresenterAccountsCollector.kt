package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.Account
import kotlinx.coroutines.flow.FlowCollector

/**
 * Published-accounts collect target. After the state update, with no accounts
 * the selector collapses (panel closes, filter clears, no pending action), and
 * a filter naming an account that is no longer published is cleared.
 */
internal class CalendarPresenterAccountsCollector(
    private val presenter: CalendarPresenter,
) : FlowCollector<List<Account>> {
    /**
     * The list is stored before any control change, so the single publish at the end sees both.
     */
    override suspend fun emit(value: List<Account>) {
        presenter.data = presenter.data.copy(accounts = value)
        if (value.isEmpty()) {
            presenter.controls = presenter.controls.copy(
                expanded = false,
                only = null,
                pendingAction = null,
            )
        }
        // Read after the empty-list reset, so for an empty list this is already null.
        val only = presenter.controls.only
        if (only != null && value.none { it.uid == only }) {
            presenter.controls = presenter.controls.copy(only = null)
        }
        // One publish covers the stored list and any control resets together.
        presenter.publish()
    }
}
