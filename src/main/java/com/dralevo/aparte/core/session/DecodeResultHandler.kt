package com.dralevo.aparte.core.session

internal class DecodeResultHandler(
    private val session: RecordingSession,
) {
    suspend operator fun invoke(
        result: DecodeResult,
    ) {
        // Hands each decode result straight to the session without any filtering.
        session.onResult(result)
    }
}
