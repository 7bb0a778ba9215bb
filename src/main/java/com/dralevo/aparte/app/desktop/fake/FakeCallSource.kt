package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.audio.AudioFrame
import com.dralevo.aparte.core.audio.AudioSource
import com.dralevo.aparte.core.audio.samplesToNanos
import com.dralevo.aparte.core.model.SourceKind
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * An AudioSource that plays one channel of a [FakeCall] in real time:
 * fixed-size chunks paced against the clock, every frame stamped with
 * the time its last sample is due, counted from the start. Past the end
 * of the track it keeps sending silence.
 */
class FakeCallSource(
    override val kind: SourceKind,
    private val track: FloatArray,
    private val frameSamples: Int = 1600,
    private val nanos: () -> Long = System::nanoTime,
    private val wait: suspend (delayMs: Long) -> Unit = { delay(it) },
) : AudioSource {
    // Each collection restarts the track from its first sample, with its own start time.
    override fun frames(): Flow<AudioFrame> = flow {
        val start = nanos()
        var sent = 0L
        while (true) {
            // Past the end, from and to both equal track.size, so the frame stays all zeros; a
            // last short frame is zero-padded.
            val from = sent.toInt().coerceAtMost(track.size)
            val to = (sent + frameSamples).toInt().coerceAtMost(track.size)
            val samples =
                FloatArray(frameSamples).also { if (to > from) track.copyInto(it, 0, from, to) }
            sent += frameSamples
            val endNanos = start + samplesToNanos(sent)
            // Waits against the absolute schedule, so late wakeups do not accumulate; when behind
            // it sends at once. Under 1 ms ahead truncates to no wait.
            val ahead = (endNanos - nanos()) / 1_000_000
            if (ahead > 0) wait(ahead)
            emit(AudioFrame(kind, samples, endNanos))
        }
    }
}
