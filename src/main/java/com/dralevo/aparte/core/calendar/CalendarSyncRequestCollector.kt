package com.dralevo.aparte.core.calendar

import kotlinx.coroutines.flow.FlowCollector

private class CalendarSyncRequestCollector(
    private val owner: CalendarSync,
) : FlowCollector<Boolean> {

    /**
     * A StateFlow replays its current value, so an initial true also triggers a request.
     */
    override suspend fun emit(value: Boolean) {
        if (value) owner.request()
    }
}
