package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class RecordingActiveFlow(
    private val source: Flow<SessionSnapshot>,
) : Flow<Boolean> {
    /**
     * Each collect starts its own collection of source; nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RecordingActiveCollector(collector))
    }
}
