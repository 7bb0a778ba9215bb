package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.storage.MeetingGroup
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GroupsSyncCollector(private val presenter: RecorderPresenter):FlowCollector<List<MeetingGroup>> {
    override suspend fun emit(value: List<MeetingGroup>) {
        // Each emission replaces the whole list, and update retries the copy if state changed
        // meanwhile.
        presenter._state.update { it.copy(groups = value) }
    }
}
