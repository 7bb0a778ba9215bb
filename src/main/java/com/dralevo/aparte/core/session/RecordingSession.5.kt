package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.audio.AudioSourceException
import com.dralevo.aparte.core.audio.EchoCanceller
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.SourceKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordingSession(
    private val scope: CoroutineScope,
    private val devices: CaptureDevices,
    private val runtime: SpeechRuntime,
    private val dispatchers: DispatcherProvider,
    private val clock: MonotonicClock,
    private val settings: PipelineSettings = PipelineSettings(),
) : RecorderControl, SpeakerCorrections {

    private val lock = Mutex()
    /** Guards the speaker state; taken inside [lock]. */
    private val speakerLock = Mutex()
    private var tracker: SpeakerTracker? = null

    internal var book: SpeakerBook? = null
    private val held = mutableSetOf<Long>()

    private val _snapshot = MutableStateFlow(SessionSnapshot())
    internal val live = LiveTranscript()

    private var config: RecordingConfig = RecordingConfig()
    private var meetingId: MeetingId? = null
    private var originNanos: Long = 0

    private var channels = mapOf<SourceKind, Channel>()
    private var echo: EchoCanceller? = null

    private var queue: DecodeQueue? = null
    private var capture: Job? = null

    /** Drops the in-memory state of [id] unless a recording is active. */
    private suspend fun forget(id: MeetingId) {
        lock.withLock {
            // Returns without clearing anything while recording or when id is not the current
            // meeting.
            if (state.active || meetingId != id) return
            speakerLock.withLock {
                discardSpeakers()
                held.clear()
                book = null
                live.clear()
                meetingId = null
                _snapshot.value = SessionSnapshot()
            }
        }
    }

    /** Stop pulling frames, drain the echo canceller and flush the tails. */
    private suspend fun stopCapture() {
        // Joined before flushing so no frame is fed into a pipeline while its tail is flushed.
        capture?.cancelAndJoin()
        capture = null
        val tail = buildList {
            // Whatever the canceller still holds goes through the microphone pipeline.
            channels[SourceKind.MICROPHONE]?.let { mic ->
                echo?.finish()?.forEach { frame -> addAll(mic.pipeline.accept(frame)) }
            }
            // Flushed after the canceller's remainder so those microphone frames are not left
            // behind the flush.
            channels.values.forEach { addAll(it.pipeline.flush()) }
        }
        // With no queue, the tail is dropped.
        tail.forEach { queue?.submit(it) }
    }

    private fun channel(source: SourceKind): Channel {
        // The lambda reads created only when it is called, which happens after the assignment
        // below; calling it during Channel construction would throw.
        lateinit var created: Channel
        val toMs: (Long) -> Long = { sample -> toMeetingMs(created.nanosAt(sample)) }
        // Only the system stream goes through speaker identity.
        val speakers = if (source == SourceKind.SYSTEM) tracker else null
        created = Channel(source, ChannelPipeline(source, runtime.newDetector(), settings, toMs) { segment ->
            live.append(segment)
            speakers?.ingest(segment, toMs)
        })
        return created
    }

    /**
     * Clamped so samples before the origin map to 0; e.g. origin 5_000_000_000 and 6_250_000_000
     * give 1250 ms.
     */
    private fun toMeetingMs(epochDrivenNanos: Long): Long = ((epochDrivenNanos - originNanos) / 1_000_000L).coerceAtLeast(0)

    /** Collects every capture source together with the ticks until cancelled or failed. */
    private fun launchCapture() = scope.launch(dispatchers.default) {
        // Only sources that have a channel are opened.
        val flows = channels.keys.map { source ->
            val audio = if (source == SourceKind.SYSTEM) devices.system(config) else devices.microphone(config)
            audio.frames().map { frame -> Event.InAudio(frame) }
        }
        try {
            merge(*(flows + ticks()).toTypedArray()).collect { event ->
                when (event) {
                    is Event.InAudio -> feed(event.frame)
                    is Event.Tick -> onTick()
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation from stopCapture ends the job instead of being reported
            // through the generic handler below.
            throw error
        } catch (ended: AudioSourceException) {
            if (ended.failure == AudioFailure.APP_QUIT) {
                // Stamp the quit time now, before the launched handler runs.
                val quitAt = clock.nanos()
                // The handlers run as separate coroutines in scope, outside this job's try block.
                scope.launch { appQuit(quitAt) }
            } else {
                scope.launch { failed(ended) }
            }
        } catch (error: Exception) {
            scope.launch { captureError(error) }
        }
    }

}
