package com.dralevo.aparte.core.session

import kotlinx.coroutines.flow.StateFlow

/**
 * Everything the UI needs to drive a recording, observe it, and clean it
 * up.
 */
interface RecorderControl {
    /** Current session state, published for the UI to render. */
    val snapshot: StateFlow<SessionSnapshot>

    /** Start recording with [config]; returns whether it started. */
    suspend fun start(config: RecordingConfig): Boolean

    /** Pause a recording. */
    suspend fun pause()

    /** Resume a paused recording. */
    suspend fun resume()

    /** End and save the recording. */
    suspend fun stop()

    /** Keep the current session recording; a no-op by default. */
    suspend fun keepRecording() { }

    /** Release resources when the control is discarded; a no-op by default. */
    suspend fun release() { }
}
