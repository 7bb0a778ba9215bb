package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFrame

import kotlinx.coroutines.flow.FlowCollector

@PublishedApi internal class FrameMapCollector(
    private val collector: FlowCollector<RecordingSession.Event>,
) : FlowCollector<AudioFrame> {
    /**
     * Wraps each frame as a Frame event and suspends until downstream accepts it.
     */
    override suspend fun emit(value: AudioFrame) {
        collector.emit(RecordingSession.Event.Frame(value))
    }
}
