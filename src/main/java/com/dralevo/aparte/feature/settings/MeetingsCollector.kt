package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.model.Meeting

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Meetings flow: only the count is presented. */
internal class MeetingsCollector(
    private val presenter: DataPresenter,
) : FlowCollector<List<Meeting>> {
    override suspend fun emit(value: List<Meeting>) {
        // update retries on contention and changes only meetingCount; an empty list yields zero.
        presenter._state.update { it.copy(meetingCount = value.size) }
    }
}
