package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every collect wraps its collector in a new RecordingStateMapCollector, so separate collections
 * share none.
 */
class RecordingStateMapFlow(private val flow: Flow<RecordingState>) : Flow<RecordingState> {
    override suspend fun collect(collector: FlowCollector<RecordingState>) = flow.collect(RecordingStateMapCollector(collector))
}
