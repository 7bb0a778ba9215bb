package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFrame
import com.dralevo.aparte.core.audio.samplesToNanos
import com.dralevo.aparte.core.common.CaptureLoad
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.model.SourceKind
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

class RecordingSession(
    private val devices: CaptureDevices,
    private val clock: MonotonicClock,
    private val settings: PipelineSettings,
) : RecorderControl, SpeakerCorrections {
    private val measurements = Measurements(clock)

    private val _snapshot = MutableStateFlow(SessionSnapshot.IDLE)

    private val pacer = CaptionPacer(initialProfile = settings.captionProfile)

    private var load: DeviceLoad = DeviceLoad.IDLE
    private var loadCheckedNanos: Long? = null

    // Recorded time before the latest resume, and the moment of that resume.
    private var activeNanos: Long = 0
    private var resumedNanos: Long = 0

    private var channels: Map<SourceKind, Channel> = emptyMap()

    private var queue: DecodeQueue? = null

    private sealed interface Event {
        class Frame(val frame: AudioFrame) : Event

        data object Tick : Event
    }

    private fun ticks(): Flow<Event> =
        flow {
            while (true) {
                delay(settings.tickIntervalMs)
                emit(Event.Tick)
            }
        }

    // Latest moment of non-silent sound on the system channel.
    private var lastSystemSoundNanos: Long = 0

    // Moment of the last capture report.
    private var capturedNanos: Long = 0

    private suspend fun onFrame(frame: AudioFrame) {
        // Frames from a source with no channel are ignored and do not complete the start
        // measurement.
        val ch = channels[frame.source] ?: return

        // First frame after requesting a start: the capture-to-first-sample latency.
        val requested = startRequestedNanos
        if (requested != null) {
            // Cleared before measuring so only the first frame after a start request is timed.
            startRequestedNanos = null
            measurements.since(
                MeasureStage.RECORDING_START,
                requested,
                "channel" to frame.source.name.lowercase(),
            )
        }

        // Synthetic frames count as idle fill, not as channel lag.
        if (frame.synthetic) {
            ch.idleSamples += frame.samples.size
        } else {
            // A frame whose end lies after the current clock reading counts as zero lag rather
            // than negative.
            val lag = (clock.nanos() - frame.endNanos).coerceAtLeast(0)
            ch.lagNanos = maxOf(ch.lagNanos ?: 0, lag)
            ch.peakLagNanos = maxOf(ch.peakLagNanos, lag)
        }
        ch.droppedNanos = maxOf(ch.droppedNanos, frame.droppedNanos)

        if (frame.source == SourceKind.SYSTEM && frame.samples.any { it != 0f }) {
            lastSystemSoundNanos = clock.nanos()
        }

        val level = ch.meter.update(frame.samples)
        _snapshot.update { it.copy(levels = it.levels + (frame.source to level)) }

        for (chunk in ch.stream.accept(frame)) feed(ch, chunk)
    }

    private suspend fun onTick() {
        val now = clock.nanos()
        val captions = captionsOn()
        // Device load is sampled only while captions are on, on the first such tick and then at
        // most once per loadCheckMs; 500 ms becomes 500_000_000 ns.
        if (captions && (loadCheckedNanos == null || now - loadCheckedNanos!! >= settings.loadCheckMs * 1_000_000L)) {
            load = devices.load()
            loadCheckedNanos = now
        }
        for (ch in channels.values) {
            // Pipeline requests are drained on every tick even with captions off; with no queue
            // they are discarded.
            for (request in ch.pipeline.tick()) queue?.submit(request)

            if (!captions) continue
            if (!ch.pipeline.captionReady) continue
            // The pacer decides from device load and queue backlog whether a caption is due.
            val status = queue?.status?.value ?: QueueStatus()
            if (pacer.due(ch.kind, now / 1_000_000, load, status)) {
                ch.pipeline.caption()?.let { queue?.submit(it) }
            }
        }
        // capturedNanos starts at zero, so the first tick reports capture figures.
        if (now - capturedNanos >= 1_000_000_000) {
            capturedNanos = now
            // Capture figures are reported at most once a second.
            for (ch in channels.values) reportCapture(ch)
        }
        queue?.refresh()
        val status = queue?.status?.value ?: QueueStatus()
        measurements.queue(
            status.pendingFinals,
            status.pendingProvisionals,
            status.oldestFinalWaitMs,
            status.delayed,
        )
        _snapshot.update {
            it.copy(
                activeMs = (activeNanos + (now - resumedNanos)) / 1_000_000,
                queue = status,
                systemSilenceMs =
                    if (SourceKind.SYSTEM in channels) (now - lastSystemSoundNanos) / 1_000_000 else 0,
            )
        }
        watchEnd(now)
    }

    // Monotonic time a start was requested; cleared by the first frame after it.
    private var startRequestedNanos: Long? = null

    private fun reportCapture(ch: Channel) {
        val channel = ch.kind.name.lowercase()
        val worst = ch.lagNanos?.let { it / 1_000_000 }
        // Clearing this makes the reported worst lag cover only the interval since the last
        // report, while peakLagNanos keeps the session-wide maximum.
        ch.lagNanos = null
        worst?.let { measurements.sample(MeasureStage.CAPTURE_LAG, it) }
        // Lags of 200 ms or more in a reporting interval also raise a stall event.
        if (worst != null && worst >= 200L) {
            measurements.event("capture_stall", "channel" to channel, "lag_ms" to worst)
        }
        measurements.capture(
            channel,
            CaptureLoad(
                worstLagMs = worst ?: 0,
                peakLagMs = ch.peakLagNanos / 1_000_000,
                idleMs = samplesToNanos(ch.idleSamples + ch.stream.filledSamples) / 1_000_000,
                rewinds = ch.stream.rewinds,
                droppedMs = ch.droppedNanos / 1_000_000,
            ),
        )
    }
}
