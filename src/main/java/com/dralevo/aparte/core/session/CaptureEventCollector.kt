package com.dralevo.aparte.core.session

import kotlinx.coroutines.flow.FlowCollector

internal class CaptureEventCollector(
    private val session: RecordingSession,
) : FlowCollector<RecordingSession.Event> {
    override suspend fun emit(
        value: RecordingSession.Event,
    ) {
        // Each event reaches the session before the next one is collected, so order holds.
        when (value) {
            is RecordingSession.Event.Frame -> session.onFrame(value.frame)

            RecordingSession.Event.Tick -> session.onTick()
        }
    }
}
