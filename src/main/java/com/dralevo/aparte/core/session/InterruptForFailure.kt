/*
 * Converts a thrown failure into an interruption of the recording session.
 */
package com.dralevo.aparte.core.session

/**
 * Interrupts the session for [failure], falling back to a default message when it has none.
 */
internal suspend fun RecordingSession.interruptForFailure(failure: Throwable) {
  // An empty but non-null message is passed through as is, since only null triggers the fallback.
  interrupt(null, failure.message ?: "transcription failed")
}
