package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.EchoCanceller
import com.dralevo.aparte.core.audio.RenderTimeline
import com.dralevo.aparte.core.audio.StreamChunk
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.model.SourceKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordingSession(
    private val scope: CoroutineScope,
    private val devices: CaptureDevices,
    private val clock: MonotonicClock = MonotonicClock,
    private val settings: PipelineSettings = PipelineSettings(),
    private val measurements: Measurements = Measurements.None,
    ) : RecorderControl, SpeakerCorrections {

    private val lock = Mutex()
    private val speakerLock = Mutex()

    private val _snapshot = MutableStateFlow(SessionSnapshot())

    private val live = LiveTranscript(settings.wordsPerParagraph)
    private val captionTexts: MutableMap<SourceKind, CaptionText> =
        linkedMapOf(SourceKind.MICROPHONE to CaptionText(), SourceKind.SYSTEM to CaptionText())
    @Volatile private var captionsEnabled = false

    private lateinit var config: RecordingConfig
    private var channels: Map<SourceKind, Channel> = emptyMap()
    private var timeline: RenderTimeline? = null
    private var echo: EchoCanceller? = null
    private var queue: DecodeQueue? = null
    private var endDetector: EndOfMeetingDetector? = null
    /** When the activity check last ran, so it stays off the hot path. */
    private var appsCheckedNanos: Long? = null
    /** Whether anyone spoke since the last window closed. */
    private var spoke = false
    /** The end being counted down to, and when its notice appeared. */
    @Volatile private var pendingEnd: EndSignal? = null
    private var noticeNanos: Long = 0
    /** Set once the meeting ends itself, so the stop cannot run twice. */
    private var ending = false
    /** Set when the person chooses to keep the meeting going. */
    @Volatile private var keepRequested = false

    /**
     * End-of-meeting detection: counts down a pending end, or asks the
     * detector whether the meeting has ended.
     */
    private fun watchEnd(nowNanos: Long) {
        val detector = endDetector ?: return
        val auto = config.autoStop ?: return
        if (ending) return
        val nowMs = toMeetingMs(nowNanos)
        // A word heard since the last window counts even if nobody is speaking right now; clearing
        // the flag starts a new window.
        val speaking = if (spoke) true else channels.values.any { it.pipeline.speaking }
        spoke = false

        val pending = pendingEnd
        if (pending != null) {
            // Someone speaking in the countdown puts the gating condition
            // true again — the meeting is not over.
            if (speaking) detector.update(nowMs, true, null)
            // Nanoseconds to milliseconds: with countdownMs 30000 and 12000 ms elapsed, 18000 ms
            // remain.
            val elapsedMs = (nowNanos - noticeNanos) / 1_000_000
            val remaining = auto.countdownMs - elapsedMs
            when {
                // Checked before speaking, so a keep request is logged as "continued" even if
                // someone is also talking.
                keepRequested -> closeNotice(pending, "continued")
                speaking -> closeNotice(pending, "cancelled")
                remaining <= 0 -> {
                    // Set before launching so later ticks return early and endAutomatically runs
                    // only once; pendingEnd stays set meanwhile.
                    ending = true
                    scope.launch { endAutomatically(pending) }
                }
                else -> _snapshot.update {
                    it.copy(autoStopNotice = AutoStopNotice(pending.reason, remaining))
                }
            }
            return
        }

        // A keep request only counts while a notice is showing.
        keepRequested = false
        // Checking apps is a platform call; do it only every autoStopCheckMs.
        val last = appsCheckedNanos
        // The first call always checks, since nothing has been checked yet;
        // settings.autoStopCheckMs 5000 becomes 5_000_000_000 ns.
        val checkApps = last == null ||
            nowNanos - last >= settings.autoStopCheckMs * 1_000_000
        val apps = if (checkApps) {
            devices.audioApps().also { appsCheckedNanos = nowNanos }
        } else {
            null
        }
        // With apps null the detector decides on speech alone this tick.
        val signal = detector.update(nowMs, speaking, apps) ?: return
        pendingEnd = signal
        noticeNanos = nowNanos
        _snapshot.update {
            it.copy(autoStopNotice = AutoStopNotice(signal.reason, auto.countdownMs))
        }
    }

    private fun closeNotice(signal: EndSignal, outcome: String) {
        // Clearing the pending end sends the next tick back to detection.
        pendingEnd = null
        keepRequested = false
        measurements.event(
            "auto_stop",
            "reason" to signal.reason.key,
            "outcome" to outcome,
        )
        _snapshot.update { it.copy(autoStopNotice = null) }
    }

    private suspend fun feed(channel: Channel, chunk: StreamChunk) {
        val cleaned = when (channel.kind) {
            SourceKind.SYSTEM -> {
                timeline?.write(chunk.samples, channel.stream.nanosAt(chunk.endSample))
                listOf(chunk)
            }
            SourceKind.MICROPHONE -> {
                // Without an echo canceller the chunk passes through unchanged; with one, a chunk
                // may yield zero or several cleaned chunks.
                echo?.accept(chunk, clock.nanos(), channel.stream::nanosAt) ?: listOf(chunk)
            }
        }
        for (clean in cleaned) {
            // Requests are dropped while no queue exists.
            for (request in channel.pipeline.accept(clean)) queue?.submit(request)
        }
    }

    // ---- Live captions ---------------------------------------------------

    /** Whether captions are on. */
    private fun captionsOn(): Boolean = captionsEnabled

    /**
     * Turns live captions on or off.
     *
     * Off erases the captions shown so far rather than hiding them.
     */
    suspend fun setCaptions(enabled: Boolean) {
        if (captionsEnabled == enabled) return
        // Set before taking the lock; turning captions on clears nothing.
        captionsEnabled = enabled
        if (!enabled) {
            speakerLock.withLock {
                live.clearCaptions()
                // This removes the MICROPHONE and SYSTEM entries seeded at construction, not just
                // their text.
                captionTexts.clear()
                publish()
            }
        }
    }
}
