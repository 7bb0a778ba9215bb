package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioSourceException

internal class InterruptOnSourceFailure(
    private val session: RecordingSession,
    private val failure: AudioSourceException,
) {
    suspend operator fun invoke() {
        // Passes the failure kind on, and a null message falls back to fixed text.
        session.interrupt(failure.failure, failure.message ?: "audio source failed")
    }
}
