package com.dralevo.aparte.feature.agenda

import kotlinx.coroutines.flow.FlowCollector

private class CalendarPresenterFollowCollector(
    private val block: (String) -> Unit,
    private val presenter: CalendarPresenter,
) : FlowCollector<String> {
    /**
     * Block runs first, so publish sees whatever state it changed.
     */
    override suspend fun emit(value: String) {
            block(value)
            presenter.publish()
        }
}
