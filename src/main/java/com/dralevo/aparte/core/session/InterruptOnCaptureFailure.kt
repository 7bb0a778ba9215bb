package com.dralevo.aparte.core.session

internal class InterruptOnCaptureFailure(
    private val session: RecordingSession,
    private val failure: Exception,
) {
    suspend operator fun invoke() {
        // No failure kind is known here, and a null message gets fallback text.
        session.interrupt(null, failure.message ?: "capture failed")
    }
}
