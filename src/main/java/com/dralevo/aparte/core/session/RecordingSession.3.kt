package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val NANOS_PER_MS = 1_000_000L

class RecordingSession(
    private val clock: MonotonicClock,
    sink: MeasurementSink,
) : RecorderControl, SpeakerCorrections {
    private val measurements = Measurements(sink, clock)
    private val lock = Mutex()
    private val _snapshot = MutableStateFlow(SessionSnapshot())

    private var originNanos: Long = 0L
    private var activeNanos: Long = 0L
    private var resumedNanos: Long = 0L

    /** Una pista de captura: su flujo de audio y su medidor de nivel. */
    data class Channel(
        val kind: SourceKind,
        val stream: AudioStream,
        val recognizer: Recognizer,
        val meter: Ears,
    )

    private var channels: Map<SourceKind, Channel> = emptyMap()
    private var capture: Job? = null
    private var lastSystemSoundNanos: Long = 0L
    private var endDetector: EndOfMeetingDetector? = null
    private var spoke: Boolean = false

    @Volatile
    private var pendingEnd: EndSignal? = null

    // Volátil: se escribe desde keepRecording, sin el lock.
    @Volatile
    private var keepRequested: Boolean = false

    override suspend fun pause(): Unit = lock.withLock {
        // Pausing is a no-op unless recording; resume likewise needs Paused.
        val current = state as? RecordingState.Recording ?: return@withLock
        stopCapture()
        // An armed end notice is closed as cancelled when pausing.
        pendingEnd?.let { closeNotice(it, "cancelled") }
        // Only time between resume and pause counts, so paused gaps are left out; resuming at 2 s
        // and pausing at 5 s adds 3 s, giving elapsedMs 3000.
        activeNanos += clock.nanos() - resumedNanos
        channels.values.forEach { it.stream.suspendTiming(); it.meter.reset() }

        _snapshot.update {
            it.copy(
                state = RecordingState.Paused(current.meetingId),
                elapsedMs = activeNanos / NANOS_PER_MS, levels = emptyMap(),
            )
        }
        measurements.event("state", "value" to "paused")
    }

    override suspend fun resume(): Unit = lock.withLock {
        val current = state as? RecordingState.Paused ?: return@withLock
        resumedNanos = clock.nanos()
        // Restart the silence reference at resume so the paused gap never counts as silence.
        lastSystemSoundNanos = resumedNanos
        endDetector?.restart(toMeetingMs(resumedNanos))
        spoke = false
        capture = launchCapture()
        _snapshot.update { it.copy(state = RecordingState.Recording(current.meetingId)) }
        measurements.event("state", "value" to "recording")
    }

    override suspend fun stop() {
        // Read the volatile field once so the check and the call see the same signal.
        val signal = pendingEnd
        if (signal == null) {
            finish(MeetingStatus.DONE, null, "")
        } else {
            endAutomatically(signal)
        }
    }

    override suspend fun keepRecording() {
        // Sin aviso de cierre armado no hay nada que aplazar.
        if (pendingEnd == null) return
        keepRequested = true
        // Only the proposal shown in the snapshot is cleared; pendingEnd stays set.
        _snapshot.update { it.copy(endProposed = null) }
    }

    /**
     * Cierra el mitin con el motivo y el instante que propuso el detector.
     */
    private suspend fun endAutomatically(signal: EndSignal) {
        // signal.atMs is relative to originNanos; atMs 1500 becomes originNanos + 1_500_000_000.
        finish(
            MeetingStatus.DONE,
            null,
            "",
            signal.reason,
            originNanos + signal.atMs * NANOS_PER_MS,
        )
    }

    internal suspend fun interrupt(failure: AudioFailure, message: String) {
        finish(MeetingStatus.INTERRUPTED, failure, message)
    }

}
