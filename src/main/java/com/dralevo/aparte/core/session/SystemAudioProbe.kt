package com.dralevo.aparte.core.session

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Briefly listens to the system-audio source for one frame with a sample above [threshold].
 *
 * A frame heard within [listenMs] gives HEARD, an expired window gives SILENT, and any other
 * error while capturing gives FAILED.
 */
class SystemAudioProbe(
    private val devices: CaptureDevices,
    private val listenMs: Long = 2_000,
    /** Absolute sample level above which a frame counts as heard. */
    private val threshold: Float = 0.0001f,
) {
    suspend fun check(): SystemAudioCheck =
        try {
            val heard =
                withTimeoutOrNull(listenMs) {
                    devices
                        .system(RecordingConfig())
                        .frames()
                        .first { frame -> frame.samples.any { abs(it) > threshold } }
                }
            if (heard != null) SystemAudioCheck.HEARD else SystemAudioCheck.SILENT
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            SystemAudioCheck.FAILED
        }
}
