package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [AI Module]: Flow de estados tipado.
 */
class AiModuleStateFlow33(private val source: Flow<SessionSnapshot>) : Flow<RecordingState> {
    override suspend fun collect(collector: FlowCollector<RecordingState>) {
        // Collection suspends until source completes; errors from source or the downstream
        // collector propagate here.
        source.collect(AiModuleStateCollector33(collector))
    }
}
