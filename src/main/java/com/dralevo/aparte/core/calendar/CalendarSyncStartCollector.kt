package com.dralevo.aparte.core.calendar

import kotlinx.coroutines.flow.StateFlow

private class CalendarSyncStartCollector(
    private val on: StateFlow<Boolean>,
    private val owner: CalendarSync,
) {

    suspend operator fun invoke() {
        // Collecting a StateFlow never completes, so this suspends until its coroutine is
        // cancelled.
        on.collect(CalendarSyncRequestCollector(owner))
    }
}
