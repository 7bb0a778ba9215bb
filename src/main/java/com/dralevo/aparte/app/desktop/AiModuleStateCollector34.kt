package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * [AI Module]: Collector de estados tipado de SessionSnapshot.
 */
class AiModuleStateCollector34<T>(
    private val downstream: FlowCollector<RecordingState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as SessionSnapshot
        // Emission suspends until downstream handles it, so a slow collector holds back the
        // source.
        downstream.emit(snapshot.state)
    }
}
