package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFrame

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@PublishedApi internal class FrameMapFlow(
    private val source: Flow<AudioFrame>,
) : Flow<RecordingSession.Event> {
    /**
     * Each collect re-collects the source, so this mapping adds no buffering or sharing.
     */
    override suspend fun collect(collector: FlowCollector<RecordingSession.Event>) {
        source.collect(FrameMapCollector(collector))
    }
}
