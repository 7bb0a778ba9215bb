package com.dralevo.aparte.feature.agenda

import kotlinx.coroutines.flow.FlowCollector

/**
 * Enabled collect target. A disable resets the selector's local state
 * (panel, filter and pending action).
 */
internal class CalendarPresenterEnabledCollector(
    private val presenter: CalendarPresenter,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        presenter.data = presenter.data.copy(enabled = value)
        // Only false resets; emitting true leaves panel, filter and pending action unchanged.
        if (!value) {
            presenter.controls = presenter.controls.copy(
                expanded = false,
                only = null,
                pendingAction = null,
            )
        }
        // Publishes on every emit, even a repeated value.
        presenter.publish()
    }
}
