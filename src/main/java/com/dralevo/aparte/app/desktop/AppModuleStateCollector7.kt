package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * [App Module]: Collector de estados tipado de SessionSnapshot.
 */
class AppModuleStateCollector7<T>(
    private val downstream: FlowCollector<RecordingState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-SessionSnapshot value, or null, fails this cast; nothing is emitted for it.
        val snapshot = value as SessionSnapshot
        downstream.emit(snapshot.state)
    }
}
