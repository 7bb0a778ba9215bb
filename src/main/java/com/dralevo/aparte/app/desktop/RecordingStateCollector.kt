package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

private class RecordingStateCollector(
    private val collector: FlowCollector<RecordingState>,
) : FlowCollector<SessionSnapshot> {
    /**
     * Passes every snapshot's state through as is, without dropping consecutive duplicates.
     */
    override suspend fun emit(value: SessionSnapshot) {
        collector.emit(value.state)
    }
}
