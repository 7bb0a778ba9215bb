package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

// Emits true while no recording is preparing, running, paused or finalizing.
internal class RecordingActiveCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SessionSnapshot> {
    /**
     * Each snapshot emits exactly once, so unchanged states repeat downstream. Any state outside
     * these four yields true.
     */
    override suspend fun emit(value: SessionSnapshot) {
        val state = value.state
        collector.emit(
            state !is RecordingState.Preparing &&
                state !is RecordingState.Recording &&
                state !is RecordingState.Paused &&
                state !is RecordingState.Finalizing
        )
    }
}
