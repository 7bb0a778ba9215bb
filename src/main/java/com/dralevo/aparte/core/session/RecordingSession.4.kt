package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.audio.EchoCanceller
import com.dralevo.aparte.core.audio.EchoProcessor
import com.dralevo.aparte.core.audio.RenderTimeline
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.MeetingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordingSession(
    private val scope: CoroutineScope,
    private val repository: MeetingRepository,
    private val clock: MonotonicClock,
    private val wallClock: WallClock,
    /** Measures this session's stages and events. */
    private val measurements: Measurements,
) : RecorderControl, SpeakerCorrections {
    private val lock = Mutex()

    /** Guard over the speaker tracker while its final ranges are applied. */
    private val speakerLock = Mutex()

    private var tracker: SpeakerTracker? = null

    private val _snapshot = MutableStateFlow(SessionSnapshot())

    private var activeNanos = 0L
    private var resumedNanos = 0L

    private var channels: Map<SourceKind, Channel> = emptyMap()
    private var timeline: RenderTimeline? = null
    private var echo: EchoCanceller? = null
    private var echoProcessor: EchoProcessor? = null
    private var queue: DecodeQueue? = null
    private var activity: AutoCloseable? = null
    private var watch: Job? = null
    private var startRequestedNanos: Long? = null

    /** Pending end signal; cleared when the session finishes. */
    @Volatile
    private var pendingEnd: EndSignal? = null

    /**
     * Ends a running or paused recording: stops capture, drains the decode queue and
     * speaker tracker, closes channels and echo processing, stores the final state and
     * watches the meeting list until the meeting can be forgotten.
     */
    private suspend fun finish(
        status: MeetingStatus,
        failure: AudioFailure?,
        message: String?,
        reason: EndReason?,
        endNanos: Long? = null,
    ) {
        // The whole shutdown runs under the lock, and any state other than Recording or Paused
        // returns early, so a repeated call does nothing.
        lock.withLock {
            val current = state
            val id =
                when (current) {
                    is RecordingState.Recording -> current.meetingId
                    is RecordingState.Paused -> current.meetingId
                    else -> return
                }
            val marks = measurements.now()
            startRequestedNanos = null
            pendingEnd = null
            val tEnd = clock.nanos()
            // A requested end instant is clamped into the current run.
            val end = endNanos?.coerceIn(resumedNanos, tEnd) ?: tEnd
            // Only a running state adds the last run; a paused one was already counted. With
            // resumedNanos at 10 s and end at 15 s, activeNanos grows by 5 s.
            if (current is RecordingState.Recording) activeNanos += end - resumedNanos
            if (reason != null) measurements.event("auto_stop", "reason" to reason.key, "outcome" to "stopped")
            // The snapshot shows Finalizing and clears its levels before the slower drain begins.
            _snapshot.update {
                it.copy(
                    state = RecordingState.Finalizing(id),
                    elapsedMillis = activeNanos / 1_000_000,
                    levels = emptyMap(),
                    level = null,
                )
            }
            measurements.event("state", "value" to "finalizing")
            repository.updateStatus(id, MeetingStatus.FINALIZING)

            // Capture stops first so nothing new enters the queue, and awaitIdle runs before close
            // so queued work still completes.
            stopCapture()
            queue?.awaitIdle()
            queue?.close()
            queue = null
            // The tracker is drained before its final ranges are read, and the speaker lock keeps
            // corrections out while those ranges are applied.
            tracker?.let { t ->
                val drain = measurements.now()
                t.drain()
                measurements.since(MeasureStage.SPEAKERS_DRAIN, drain)
                speakerLock.withLock {
                    val recluster = measurements.now()
                    val ranges = t.finalRanges()
                    applyFinalSpeakers(id, ranges)
                    measurements.since(
                        MeasureStage.RECLUSTER,
                        recluster,
                        "windows" to ranges.size,
                        "speakers" to _snapshot.value.review?.count,
                    )
                }
            }
            // Capture is reported while the pipelines are still open.
            channels.values.forEach(::reportCapture)
            channels.values.forEach { it.pipeline.close() }
            channels = emptyMap()
            echoProcessor?.close()
            echoProcessor = null
            activity?.close()
            activity = null
            echo = null
            timeline = null

            // Wall-clock time of the end instant: now minus the monotonic time since it.
            val endedAt = wallClock.epochMillis() - (tEnd - end) / 1_000_000
            // If the end instant was 2,500 ms of monotonic time before tEnd, endedAt is the
            // current epoch minus 2,500 ms.
            repository.finish(id, status, endedAt, activeNanos / 1_000_000, reason)

            // Every status other than DONE is shown as Interrupted, carrying the failure and
            // message.
            val terminal =
                if (status == MeetingStatus.DONE) {
                    RecordingState.Done(id)
                } else {
                    RecordingState.Interrupted(id, failure, message)
                }
            _snapshot.update { it.copy(state = terminal) }
            measurements.event(
                "state",
                "value" to if (status == MeetingStatus.DONE) "done" else "interrupted",
                "stop_ms" to (measurements.now() - marks) / 1_000_000,
                "elapsed_ms" to activeNanos / 1_000_000,
            )
            // The meeting is forgotten only once it no longer appears in the observed meeting
            // list.
            watch =
                scope.launch {
                    repository.observeMeetings().first { meetings -> meetings.none { it.id == id } }
                    forget(id)
                }
        }
    }
}
