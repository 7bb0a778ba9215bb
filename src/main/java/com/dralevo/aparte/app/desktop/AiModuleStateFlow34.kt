package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [AI Module]: Flow de estados tipado de SessionSnapshot.
 */
class AiModuleStateFlow34(private val source: Flow<SessionSnapshot>) : Flow<RecordingState> {
    override suspend fun collect(collector: FlowCollector<RecordingState>) {
        // No filtering or deduplication: repeated equal states are emitted again, once per
        // snapshot.
        source.collect(AiModuleStateCollector34(collector))
    }
}
