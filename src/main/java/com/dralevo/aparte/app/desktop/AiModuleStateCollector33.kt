package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * [AI Module]: Collector de estados tipado.
 */
class AiModuleStateCollector33<T>(
    private val downstream: FlowCollector<RecordingState>
) : FlowCollector<T> {
    /**
     * T is unchecked, so the value's type is only enforced at runtime by the cast below.
     */
    override suspend fun emit(value: T) {
        val snapshot = value as SessionSnapshot
        downstream.emit(snapshot.state)
    }
}
