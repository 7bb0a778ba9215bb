package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [AI Module]: Flow de estados tipado.
 */
class AiModuleStateFlow30(private val source: Flow<SessionSnapshot>) : Flow<RecordingState> {
    override suspend fun collect(collector: FlowCollector<RecordingState>) {
        // Each snapshot from source is passed on as its state, one for one, in source order.
        source.collect(AiModuleStateCollector30(collector))
    }
}
