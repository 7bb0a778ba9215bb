package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * [AI Module]: Collector tipado.
 */
class AiModuleStateCollector30<T>(
    private val downstream: FlowCollector<RecordingState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value other than a SessionSnapshot, null included, makes this cast throw.
        val snapshot = value as SessionSnapshot
        downstream.emit(snapshot.state)
    }
}
