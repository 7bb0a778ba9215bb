package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.audio.AudioFrame
import com.dralevo.aparte.core.audio.AudioSourceException
import com.dralevo.aparte.core.audio.ContinuousStream
import com.dralevo.aparte.core.audio.EchoCanceller
import com.dralevo.aparte.core.audio.EchoProcessor
import com.dralevo.aparte.core.audio.LevelMeter
import com.dralevo.aparte.core.audio.RenderTimeline
import com.dralevo.aparte.core.audio.StreamChunk
import com.dralevo.aparte.core.audio.samplesToNanos
import com.dralevo.aparte.core.common.CaptureLoad
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.diarization.KnownVoice
import com.dralevo.aparte.core.diarization.LabeledRange
import com.dralevo.aparte.core.diarization.MajorityLabel
import com.dralevo.aparte.core.diarization.SpeakerPiece
import com.dralevo.aparte.core.diarization.VoiceMatcher
import com.dralevo.aparte.core.diarization.WordSpeakerCut
import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.NameSource
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.model.TimedWord
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.SpeakerNames
import com.dralevo.aparte.core.vad.SpeechSegment
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val NANOS_PER_MS = 1_000_000L

/**
 * Emits the [MeetingId] of each meeting that has ended, either as [RecordingState.Done] or as
 * [RecordingState.Interrupted]. Consecutive duplicate emissions are dropped via
 * [distinctUntilChanged].
 */
fun Flow<RecordingState>.endedMeetings(): Flow<MeetingId> =
  mapNotNull { state ->
      when (state) {
        is RecordingState.Done -> state.meetingId
        is RecordingState.Interrupted -> state.meetingId
        else -> null
      }
    }
    .distinctUntilChanged()

/**
 * Drives one recording session: capture, the live transcript, captions and speaker
 * state, exposed to callers through [snapshot].
 */
class RecordingSession(
    private val scope: CoroutineScope,
    private val devices: CaptureDevices,
    private val permissions: CapturePermissions,
    private val runtime: SpeechRuntime,
    private val repository: MeetingRepository,
    private val dispatchers: DispatcherProvider,
    private val clock: MonotonicClock,
    private val wallClock: WallClock,
    private val settings: PipelineSettings = PipelineSettings(),
    private val measurements: Measurements = Measurements.NONE,
    /** Known voice profiles; null disables voice identification. */
    identify: VoiceProfiles? = null,
) : RecorderControl, SpeakerCorrections {
    private val voices: VoiceProfiles? = identify
    // Serializes session mutations.
    private val lock = Mutex()
    // Serializes speaker-state mutations, independently of [lock].
    private val speakerLock = Mutex()
    private var tracker: SpeakerTracker? = null
    private var book: SpeakerBook? = null

    // Known voice profiles consulted for speaker matching.
    private var known: List<KnownVoice> = emptyList()
    private val rejected = mutableMapOf<Long, MutableSet<Long>>()
    private val tried = mutableMapOf<Long, Long>()
    private val anchors = mutableMapOf<Long, FloatArray>()
    private val held = mutableSetOf<Long>()

    private val _snapshot = MutableStateFlow(SessionSnapshot())
    // Live speech of the current recording.
    private val live = LiveTranscript()
    private val pacer: CaptionPacer = CaptionPacer(settings)
    private val captionTexts = mutableMapOf<SourceKind, CaptionText>()
    // The first caption time per source.
    private val firstCaptions = mutableMapOf<SourceKind, Long>()
    /**
     * Volatile, so a write on one thread is visible to readers on other threads without taking
     * [lock].
     */
    @Volatile private var captionsEnabled: Boolean = true
    private var load: DeviceLoad = DeviceLoad()
    private var loadCheckedNanos: Long? = null

    /**
     * A read-only view, so callers can observe [_snapshot] but only this class can publish to it.
     */
    override val snapshot: StateFlow<SessionSnapshot> = _snapshot.asStateFlow()
    /**
     * Reads the latest published snapshot without taking [lock], so it may lag an in-progress
     * mutation.
     */
    val state: RecordingState get() = _snapshot.value.state

    private var config: RecordingConfig = RecordingConfig()
    private var meetingId: MeetingId? = null

    // Elapsed time measured by monotonic ticks.
    private var originNanos: Long = 0L
    private var activeNanos: Long = 0L
    private var resumedNanos: Long = 0L

    private var channels: Map<SourceKind, Channel> = emptyMap()
    private var timeline: RenderTimeline? = null
    private var echo: EchoCanceller? = null
    private var echoProcessor: EchoProcessor? = null
    private var queue: DecodeQueue? = null

    private var capture: Job? = null
    private var activity: AutoCloseable? = null
    private var lastSystemSoundNanos: Long = 0L
    private var capturedNanos: Long = 0L
    private var watch: Job? = null

    private var startRequestedNanos: Long? = null
    private var endDetector: EndOfMeetingDetector? = null
    private var appsCheckedNanos: Long? = null
    private var spoke: Boolean = false
    private var noticeNanos: Long = 0L
    private var ending: Boolean = false
    /**
     * Volatile, so it can be set from another thread and read without taking [lock].
     */
    @Volatile private var pendingEnd: EndSignal? = null
    /**
     * Volatile for the same cross-thread visibility as [pendingEnd].
     */
    @Volatile private var keepRequested: Boolean = false


    private class Channel(
        val kind: SourceKind,
        val pipeline: ChannelPipeline,
        val stream: ContinuousStream = ContinuousStream(),
        val meter: LevelMeter = LevelMeter(),
    ) {
        var lagNanos: Long? = null

        var peakLagNanos: Long = 0L

        var idleSamples: Long = 0L

        var droppedNanos: Long = 0L
    }

    /**
     * Returns false at once if a recording is already active; every other early exit goes through
     * fail, which sets the failure reason.
     */
    override suspend fun start(config: RecordingConfig): Boolean {
        // Taken before the lock so the reported start time includes any wait for a concurrent
        // start or stop.
        val requested = measurements.now()
        return lock.withLock {
            if (state.active) return false
            // Cancel any end watch left running.
            watch?.cancel(); watch = null
            this.config = config
            // Speaker state is also used by the SpeakerCorrections side, so it is reset under
            // speakerLock.
            speakerLock.withLock { keepVoices(); held.clear() }
            discardSpeakers()
            book = null
            // Reset the caption state.
            live.clear()
            pacer.reset()
            captionTexts.clear()
            firstCaptions.clear()
            loadCheckedNanos = null
            _snapshot.value = SessionSnapshot(RecordingState.Preparing)

            // Only an explicit DENIED stops the start; other permission statuses go ahead.
            if (config.captureMicrophone &&
                permissions.microphone() == PermissionStatus.DENIED
            ) return fail(FailureReason.MICROPHONE_PERMISSION, "microphone permission denied")

            // Load the speech models and fail early if any are missing or broken.
            runtime.preload()
            // Read after preload so a load failure is reported here. A loaded runtime can still
            // lack models for this language.
            when (val models = runtime.state.value) {
                is SpeechRuntimeState.Missing ->
                    return fail(FailureReason.MODELS_MISSING, models.files.joinToString())
                is SpeechRuntimeState.Failed ->
                    return fail(FailureReason.MODELS_FAILED, models.message)
                else -> {
                    val missing = runtime.missing(config.language)
                    if (missing.isNotEmpty()) {
                        return fail(FailureReason.MODELS_MISSING, missing.joinToString())
                    }
                }
            }

            val kinds = buildList {
                if (config.captureSystem) add(SourceKind.SYSTEM)
                if (config.captureMicrophone) add(SourceKind.MICROPHONE)
            }
            // Speakers are tracked only when system audio is captured.
            val speakers = if (config.captureSystem) {
                SpeakerTracker(
                    scope = scope,
                    embedder = { runtime.embedder() },
                    dispatcher = dispatchers.diarization,
                    settings = settings.diarization,
                )
            } else null
            tracker = speakers

            // Build every pipeline before creating the meeting record.
            val built = LinkedHashMap<SourceKind, Channel>()
            // Only SpeechModelsUnavailable is caught: pipelines built so far are closed. No
            // meeting record exists yet, so nothing is stored.
            try {
                for (kind in kinds) built[kind] = channel(kind)
            } catch (error: SpeechModelsUnavailable) {
                built.values.forEach { it.pipeline.close() }
                discardSpeakers()
                return fail(FailureReason.MODELS_MISSING, error.message ?: "speech models unavailable")
            }
            channels = built
            // Every timestamp below starts from this origin, including the echo render timeline.
            originNanos = clock.nanos()
            activeNanos = 0L; resumedNanos = originNanos
            lastSystemSoundNanos = originNanos
            capturedNanos = originNanos
            endDetector = config.autoStop
                ?.let { EndOfMeetingDetector(it, config.systemAppBundle) }
            appsCheckedNanos = null
            spoke = false
            pendingEnd = null; keepRequested = false; ending = false

            val startedAt = wallClock.epochMillis()
            val planned = config.plannedId
            // A planned meeting is reused only when startPlanned returns true; otherwise a fresh
            // record is created.
            val id = if (planned != null && repository.startPlanned(
                    planned, startedAt, config.language,
                    config.title, config.context,
                    config.typeId, config.groupId,
                )
            ) planned else repository.create(
                startedAt, config.language, config.title,
                config.context, config.typeId, config.groupId,
            )
            meetingId = id
            // The book needs the meeting id, so it is created only after the record exists.
            // Per-meeting speaker maps are cleared here too.
            if (speakers != null) {
                book = SpeakerBook(repository, id.value, settings.speakerColors)
                rejected.clear(); tried.clear(); anchors.clear()
                known = loadKnown()
                speakers.start()
            }
            // Echo cancellation needs both the system and microphone channels, and a device
            // processor.
            if (channels.containsKey(SourceKind.SYSTEM) && channels.containsKey(SourceKind.MICROPHONE)) {
                devices.echoProcessor()?.let { processor ->
                    echoProcessor = processor
                    val render = RenderTimeline(originNanos)
                    timeline = render
                    // Hold converted from ms to ns, e.g. 300 ms gives 300_000_000 ns.
                    echo = EchoCanceller(render, processor, settings.echoHoldMs * NANOS_PER_MS)
                }
            }
            val decodeQueue = DecodeQueue(
                scope = scope,
                engine = { runtime.engine(config.language)!! },
                dispatcher = dispatchers.transcription,
                clock = clock,
                settings = settings,
                onResult = ::decodeResultHandler,
                onFailure = { failure -> scope.launch { decodeFailureHandler(failure) } },
            ).also { it.start() }
            queue = decodeQueue
            activity = devices.beginActivity()
            startRequestedNanos = requested
            capture = launchCapture()
            _snapshot.update { it.copy(RecordingState.Recording(id), startedAt) }
            // The elapsed time is divided by 1_000_000 for ms, e.g. 45_000_000 gives 45 ms.
            measurements.event("state", "value" to "recording", "ms" to (measurements.now() - requested) / NANOS_PER_MS)
            true
        }
    }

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
        _snapshot.update { it.copy(autoStop = null) }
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

    internal suspend fun interrupt(failure: AudioFailure?, message: String) {
        finish(MeetingStatus.INTERRUPTED, failure, message)
    }

    /**
     * Ends a running or paused recording: stops capture, drains the decode queue and
     * speaker tracker, closes channels and echo processing, stores the final state and
     * watches the meeting list until the meeting can be forgotten.
     */
    private suspend fun finish(
        status: MeetingStatus,
        failure: AudioFailure?,
        message: String,
        reason: EndReason? = null,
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
                    elapsedMs = activeNanos / NANOS_PER_MS,
                    levels = emptyMap(),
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
            val endedAt = wallClock.epochMillis() - (tEnd - end) / NANOS_PER_MS
            // If the end instant was 2,500 ms of monotonic time before tEnd, endedAt is the
            // current epoch minus 2,500 ms.
            repository.finish(id, status, endedAt, activeNanos / NANOS_PER_MS, reason)

            // Every status other than DONE is shown as Interrupted, carrying the failure and
            // message.
            val terminal =
                if (status == MeetingStatus.DONE) {
                    RecordingState.Done(id)
                } else {
                    RecordingState.Interrupted(id, failure, message)
                }
            // A tick that ran before capture stopped may have counted the last run again.
            _snapshot.update { it.copy(state = terminal, elapsedMs = activeNanos / NANOS_PER_MS) }
            measurements.event(
                "state",
                "value" to if (status == MeetingStatus.DONE) "done" else "interrupted",
                "stop_ms" to (measurements.now() - marks) / NANOS_PER_MS,
                "elapsed_ms" to activeNanos / NANOS_PER_MS,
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
        val toMs: (Long) -> Long = { sample -> toMeetingMs(created.stream.nanosAt(sample)) }
        // Only the system stream goes through speaker identity.
        val speakers = if (source == SourceKind.SYSTEM) tracker else null
        created = Channel(source, ChannelPipeline(source, runtime.newDetector(), settings, toMs) { segment ->
            // Set before the null check on the tracker, so speech counts as heard even when no
            // speaker tracking is configured.
            spoke = true
            speakers?.submit(segment, toMs)
        })
        return created
    }

    /**
     * Clamped so samples before the origin map to 0; e.g. origin 5_000_000_000 and 6_250_000_000
     * give 1250 ms.
     */
    private fun toMeetingMs(epochDrivenNanos: Long): Long = ((epochDrivenNanos - originNanos) / NANOS_PER_MS).coerceAtLeast(0)

    /** Collects every capture source together with the ticks until cancelled or failed. */
    private fun launchCapture() = scope.launch(dispatchers.default) {
        // Only sources that have a channel are opened.
        val flows = channels.keys.map { source ->
            val audio = if (source == SourceKind.SYSTEM) devices.system(config) else devices.microphone(config)
            audio.frames().map { frame -> Event.Frame(frame) }
        }
        try {
            merge(*(flows + ticks()).toTypedArray()).collect { event ->
                // Each event reaches the session before the next one is collected, so order holds.
                when (event) {
                    is Event.Frame -> onFrame(event.frame)
                    Event.Tick -> onTick()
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
        if (captions && (loadCheckedNanos == null || now - loadCheckedNanos!! >= settings.loadCheckMs * NANOS_PER_MS)) {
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
            if (pacer.due(ch.kind, now / NANOS_PER_MS, load, status)) {
                ch.pipeline.caption()?.let { queue?.submit(it) }
            }
        }
        // capturedNanos starts at zero, so the first tick reports capture figures.
        if (now - capturedNanos >= CAPTURE_REPORT_NANOS) {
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
                elapsedMs = (activeNanos + (now - resumedNanos)) / NANOS_PER_MS,
                queue = status,
                systemSilentMs =
                    if (SourceKind.SYSTEM in channels) (now - lastSystemSoundNanos) / NANOS_PER_MS else 0,
            )
        }
        watchEnd(now)
    }

    private fun reportCapture(ch: Channel) {
        val channel = ch.kind.name.lowercase()
        val worst = ch.lagNanos?.let { it / NANOS_PER_MS }
        // Clearing this makes the reported worst lag cover only the interval since the last
        // report, while peakLagNanos keeps the session-wide maximum.
        ch.lagNanos = null
        worst?.let { measurements.sample(MeasureStage.CAPTURE_LAG, it) }
        // Lags of 200 ms or more in a reporting interval also raise a stall event.
        if (worst != null && worst >= CAPTURE_STALL_MS) {
            measurements.event("capture_stall", "channel" to channel, "lag_ms" to worst)
        }
        measurements.capture(
            channel,
            CaptureLoad(
                lagMs = worst ?: 0,
                peakLagMs = ch.peakLagNanos / NANOS_PER_MS,
                silenceMs = samplesToNanos(ch.idleSamples + ch.stream.filledSamples) / NANOS_PER_MS,
                rewinds = ch.stream.rewinds,
                droppedMs = ch.droppedNanos / NANOS_PER_MS,
            ),
        )
    }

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
            val elapsedMs = (nowNanos - noticeNanos) / NANOS_PER_MS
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
                    it.copy(autoStop = AutoStopNotice(pending.reason, remaining))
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
            nowNanos - last >= settings.autoStopCheckMs * NANOS_PER_MS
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
            it.copy(autoStop = AutoStopNotice(signal.reason, auto.countdownMs))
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
        _snapshot.update { it.copy(autoStop = null) }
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

    /**
     * Routes a decode result to captions, provisional text or a stored final segment,
     * then records its timings.
     */
    internal suspend fun onResult(result: DecodeResult) {
        val request = result.request
        val text = result.transcript.text
        if (request.kind == DecodeKind.CAPTION) {
            // Captions return early, so they skip measure() and the outer publish(); caption()
            // records its own decode time and publishes itself.
            speakerLock.withLock { caption(result) }
            return
        }
        speakerLock.withLock {
            if (request.kind == DecodeKind.PROVISIONAL) {
                live.provisional(
                    request.channel,
                    request.sentenceId,
                    request.partStart,
                    request.startMs,
                    request.endMs,
                    text,
                )
            } else {
                val id = meetingId
                val words = result.transcript.words.map { it.shifted(request.audioStartMs) }
                val speakers = tracker
                // With no meeting or blank text no segment is stored, but the sentence is still
                // closed with empty text so it does not stay provisional.
                if (id == null || text.isBlank()) {
                    // Nothing to store: close the sentence with empty text.
                    live.final(
                        request.channel,
                        request.sentenceId,
                        request.startMs,
                        request.endMs,
                        "",
                    )
                } else if (request.channel == SourceKind.SYSTEM && speakers != null) {
                    // System-channel finals go through speaker attribution only while a tracker
                    // exists; otherwise they are stored like any other channel.
                    finalWithSpeakers(id, request, text, words, speakers)
                } else {
                    // The stored text is trimmed, while the live transcript gets the untrimmed
                    // text together with the stored segment id.
                    val stored = repository.appendSegment(
                        id,
                        NewSegment(
                            request.startMs,
                            request.endMs,
                            text.trim(),
                            words,
                            request.channel,
                        ),
                    )
                    live.final(
                        request.channel,
                        request.sentenceId,
                        request.startMs,
                        request.endMs,
                        text,
                        stored.id,
                    )
                }
            }
            publish()
        }
        // Metrics are recorded after speakerLock is released, so they never hold up other results.
        measure(result, text)
    }

    private fun caption(result: DecodeResult) {
        val request = result.request
        // The pacer sees every caption decode time, even when captions are off or recording has
        // stopped.
        pacer.decoded(result.decodeMs)
        val channel = request.channel.name.lowercase(Locale.ROOT)
        measurements.record(MeasureStage.CAPTION_DECODE, result.decodeMs, "channel" to channel)
        if (state is RecordingState.Recording && captionsOn()) {
            val words = result.transcript.words.map { it.shifted(request.audioStartMs) }
            val caption = captionTexts.getOrPut(request.channel) { CaptionText() }
                .update(request.partStart, request.audioStartMs, words)
            live.caption(
                request.channel,
                request.sentenceId,
                request.startMs,
                request.endMs,
                caption.stable,
                caption.tail,
            )
            publish()
            // A blank caption is still published so the display updates, but it adds no lag or
            // first-caption sample.
            if (caption.isBlank) return
            val nowMs = (clock.nanos() - originNanos) / NANOS_PER_MS
            caption.newestEndMs?.let {
                measurements.record(MeasureStage.CAPTION_LAG, nowMs - it, "channel" to channel)
            }
            // First caption of a new part on this channel.
            if (firstCaptions[request.channel] != request.partStart) {
                firstCaptions[request.channel] = request.partStart
                measurements.record(MeasureStage.CAPTION_FIRST, nowMs - request.startMs, "channel" to channel)
            }
        }
    }

    private fun measure(result: DecodeResult, text: String) {
        val request = result.request
        val isFinal = request.kind == DecodeKind.FINAL
        val channel = request.channel.name.lowercase(Locale.ROOT)
        if (isFinal) {
            // Queue wait is recorded only for finals.
            measurements.record(MeasureStage.DECODE_WAIT, result.waitMs, "channel" to channel)
        }
        measurements.record(
            MeasureStage.DECODE,
            result.decodeMs,
            "channel" to channel,
            "kind" to request.kind.name.lowercase(Locale.ROOT),
        )
        if (state is RecordingState.Recording && text.isNotBlank()) {
            // Text latency is the elapsed session time minus the sentence end, e.g. 12_000 ms
            // elapsed with endMs 11_400 gives 600 ms.
            val latency = (clock.nanos() - originNanos) / NANOS_PER_MS - request.endMs
            measurements.record(
                if (isFinal) MeasureStage.FINAL_TEXT else MeasureStage.PROVISIONAL_TEXT,
                latency,
                "channel" to channel,
                "wait_ms" to result.waitMs,
                "decode_ms" to result.decodeMs,
            )
        }
    }

    /**
     * Stores a decoded span as one segment per speaker piece, publishes the parts to the
     * live transcript and applies the speaker names promoted from the visible speakers.
     */
    // Resolve speakers per decoded piece, not per merged span. A span the decoder did
    // not cut at all resolves as one piece.
    private suspend fun finalWithSpeakers(
        id: MeetingId,
        span: DecodeRequest,
        text: String,
        words: List<TimedWord>,
        tracker: SpeakerTracker,
    ) {
        // Without a speaker book the span is neither stored nor published.
        val book = book ?: return
        val pieces = tracker.pieces(span.spans, words)
        val parts = ArrayList<LivePart>()
        // No pieces: the whole span becomes one turn without a label.
        val turns = if (pieces.isEmpty()) listOf<SpeakerPiece?>(null) else pieces
        turns.forEachIndexed { index, piece ->
            val marked = turns.size > 1
            // The first turn starts with the span and the last one ends with it.
            val start = if (index == 0 || piece == null) span.startMs else piece.startMs
            // With span 1000–5200 and pieces 1200–3400 and 3400–5000, the turns become 1000–3400
            // and 3400–5200; a single piece keeps the full span.
            val end = if (!marked || piece == null || index == turns.lastIndex) span.endMs else piece.endMs
            // A lone turn keeps the decoder's trimmed text rather than the piece's words.
            val line = if (marked && piece != null) piece.words.joinToString(" ") { it.text } else text.trim()
            val upstream = piece?.label
            val named = book.speakerOf(upstream)
            val segment = repository.appendSegment(
                meetingId = id,
                segment = NewSegment(
                    startMs = start,
                    endMs = end,
                    text = line,
                    words = piece?.words ?: words,
                    source = SourceKind.SYSTEM,
                    speakerId = named,
                    speakerSource = named?.let { SpeakerSource.AUTO },
                ),
            )
            // A labelled turn without a known speaker waits for a name.
            if (named == null && upstream != null) book.wait(upstream, segment.id)
            parts += LivePart(
                startMs = start,
                endMs = end,
                text = line,
                speakerId = named,
                segmentId = segment.id,
            )
        }
        // Published once, after every turn is stored, so each part carries its segment id.
        live.final(SourceKind.SYSTEM, span.sentenceId, parts)
        // Apply the names promoted from the speakers the tracker now sees.
        for ((speaker, spokenIds) in book.promote(tracker.visible())) {
            live.setSpeaker(spokenIds, speaker)
        }
        recognize(tracker, false)
    }

    // Any failure while reading the voice profiles means no known voices.
    private suspend fun loadKnown(): List<KnownVoice> {
        val voices = voices ?: return emptyList()
        // A failed purge is ignored and loading goes on.
        runCatching { voices.purge() }
        // A failed check counts as disabled.
        if (!runCatching { voices.enabled() }.getOrDefault(false)) return emptyList()
        return runCatching { voices.known() }.getOrDefault(emptyList())
    }

    /**
     * Matches the speakers' voices against the known voices and names the
     * matched speakers in the book.
     */
    private suspend fun recognize(
        speakers: SpeakerTracker,
        takeEnrolled: Boolean
    ) {
        val b = book ?: return
        if (known.isEmpty()) return
        // One snapshot keeps the speech totals and the voice spans consistent.
        val snapshot = live.spans()
        // Retry every 10 s of new speech.
        val candidates = b.ids().filter { id ->
            when {
                // Names the user gave are never overwritten, even in a forced pass.
                b.namedByUser(id) -> false
                takeEnrolled -> true
                b.recognized(id) -> false
                else -> {
                    // Half of Long.MIN_VALUE stands for "never tried", so the first pass counts
                    // all speech without the subtraction overflowing. For example, a speaker tried
                    // at 12_000 ms is next tried at 22_000 ms or later.
                    val s = speech(snapshot[id])
                    (s >= 10_000L &&
                            s - (tried[id] ?: (Long.MIN_VALUE / 2)) >=
                            10_000L).also { if (it) tried[id] = s }
                }
            }
        }
        if (candidates.isEmpty()) return
        val vectors = candidates.mapNotNull { id ->
            val spans = snapshot[id] ?: return@mapNotNull null
            speakers.voice(spans)?.let { id to it }
        }.toMap()
        // Voices already held by recognized speakers outside this batch are
        // not handed out again. Forced passes match with a lower threshold.
        val taken = b.ids()
            .filter { it !in candidates && b.recognized(it) }
            .mapNotNull { b.voiceOf(it) }.toSet()
        val matched = VoiceMatcher.match(
            vectors, known, if (takeEnrolled) 0.80f else 0.85f,
            rejected = rejected, taken = taken
        )
        for (id in candidates) {
            val voice = matched[id]
            // The book is left untouched when the match equals the voice already on record.
            if (voice != null && (b.voiceOf(id) != voice)) {
                // A different voice than the one on record: name the speaker after it.
                val name = known.first { it.id == voice }.name
                b.set(id, name, NameSource.VOICE, voice)
            }
            // A forced pass found no match: drop the earlier recognition.
            if (voice == null && takeEnrolled && b.recognized(id))
                // This also runs for a candidate that yielded no voice vector, so a forced pass
                // clears its recognition too.
                b.set(id, null, NameSource.VOICE, null)
        }
    }

    /**
     * Updates the stored voice profiles from what was heard of each named speaker, then lets
     * go of the held speakers of each group.
     */
    private suspend fun keepVoices() {
        val voices = voices ?: return
        val book = book ?: return
        val tracker = tracker ?: return
        // A failing check counts as disabled, so nothing is refined, saved or let go.
        if (!runCatching { voices.enabled() }.getOrDefault(false)) return

        val spans = live.spans()

        // Named speakers, grouped by their name regardless of case.
        val clusters = book.ids()
            .filter { book.name(it) != null }
            .groupBy { book.name(it)!!.lowercase() }

        for ((_, ids) in clusters) {
            // A group with held speakers is dropped once the profiles hold none of them;
            // a failed check counts as still holding.
            if (ids.any { it in held }) {
                val stillHolds = ids.any {
                    runCatching { voices.holds(it) }.getOrDefault(true)
                }
                if (!stillHolds) {
                    // Dropped ids are neither refined nor let go.
                    held.removeAll(ids.toSet())
                    continue
                }
            }

            val heardOfPerson = ids.mapNotNull { id -> spans[id]?.let { VoiceSpans(it, anchorOf(id)) } }
            // With nothing heard, the tracker is not asked, and the group only lets go of its held
            // speakers.
            val cast = if (heardOfPerson.isEmpty()) null else tracker.voiceOf(heardOfPerson)
            val name = ids.firstNotNullOfOrNull { id ->
                // Only a recognized speaker lends its stored voice.
                book.voiceOf(id)?.takeIf { book.recognized(id) }
            }

            // Without a recognized voice, a new one is only saved after enough speech.
            val namelessVoice = name == null &&
                cast != null && cast.speechMs >= KEEP_VOICE_MIN_MS

            if (cast != null && name != null) {
                // Refine the recognized voice with what was heard.
                runCatching { voices.refine(name, cast.vector, cast.speechMs) }
            } else if (namelessVoice) {
                // Save the voice under the group's name.
                runCatching {
                    // Groups only contain named ids, so this name exists; it keeps the first id's
                    // own casing, not the lowercased group key.
                    val fallback = book.name(ids.first())!!
                    voices.save(fallback, cast!!.vector, cast.speechMs)
                }
            }

            ids.filter { it in held }.forEach { runCatching { voices.letGo(it) } }
            // Ids leave the held set even when letting go failed, so a failed letGo is not
            // retried.
            held.removeAll(ids.toSet())
        }
    }

    /**
     * Hands each named speaker's *whole* accumulated voice (not one turn's) to the profile, once that
     * speaker has enough speech, and records which ids were held.
     */
    private suspend fun holdVoices() {
        // Cleared before any early return, so a pass that holds nothing never reports ids held by
        // an earlier pass.
        held.clear()
        val profiles = voices ?: return
        val names = book ?: return
        val trk = tracker ?: return
        // A failing enabled() check counts as disabled.
        if (!runCatching { profiles.enabled() }.getOrDefault(false)) return
        val allSpans = live.spans()
        for (id in names.ids()) {
            val wholeVoice = allSpans[id]?.let { trk.voiceOf(listOf(VoiceSpans(it, anchorOf(id)))) } ?: continue
            if (wholeVoice.speechMs < MIN_VOICE_MS) continue
            // Only ids whose hold succeeded are recorded; a failed hold skips that id without
            // stopping the loop.
            if (runCatching { profiles.hold(id, wholeVoice.vector, wholeVoice.speechMs) }.isSuccess) held += id
        }
    }

    /** The voice we compare against: the known voice's vector for a recognized speaker, otherwise our anchor. */
    private fun anchorOf(speakerId: Long): FloatArray? {
        val names = book ?: return null
        if (names.recognized(speakerId)) {
            val profileVoice = names.voiceOf(speakerId) ?: return null
            // A recognized speaker whose profile voice is absent from known gets null and never
            // falls back to the anchor.
            return known.firstOrNull { it.id == profileVoice }?.vector
        }
        return anchors[speakerId]
    }

    private suspend fun anchor(speakerId: Long) {
        // Capture the first voiceprint we see per cluster; later calls leave it unchanged.
        if (voices == null || speakerId in anchors) return
        val spans = live.spans()[speakerId] ?: return
        val trk = tracker ?: return
        // When voice() returns null nothing is stored, so a later call tries again.
        anchors[speakerId] = trk.voice(spans) ?: return
    }

    private fun speech(spans: List<LongRange>?): Long = (spans ?: emptyList()).sumOf { it.last - it.first }

    /** Labels the finished call in one pass and rebuilds what is on screen from it. */
    private suspend fun applyFinalSpeakers(
        id: MeetingId,
        ranges: List<LabeledRange>,
        requested: Int? = null,
    ) {
        val book = book ?: return
        // With no ranges, nothing is recut and no review is published.
        if (ranges.isEmpty()) return

        // Captured before the repository and book change, so the rename check can compare the old
        // numbering with the new.
        val before = book.ordinalsById()
        // Recut the stored segments along the final ranges.
        val segments = recut(id, ranges)
        // Segments with no majority label are left out, so the planner gets no label for them.
        val labels =
            segments.mapNotNull { segment ->
                MajorityLabel.of(segment.startMs, segment.endMs, near(ranges, segment))
                    ?.let { segment.id to it }
            }.toMap()
        val encoded = SpeakerLayoutPlanner.plan(segments, labels, settings.speakerColors, before, book.named())
        repository.applySpeakers(id.value, encoded)

        // Reread from the repository so the book and anchors follow what was actually stored.
        val saved = repository.speakers(id.value)
        book.reset(saved)
        // Drop the anchors of speakers that no longer exist.
        anchors.keys.retainAll(saved.map { it.id }.toSet())
        live.assign(
            repository.segments(id).orEmpty()
                .filter { it.source == SourceKind.SYSTEM }
                .associate { it.id to it.speakerId },
        )
        // Re-match the live tracker against the final labels.
        tracker?.let { recognize(it, true) }

        holdVoices()

        val after = saved.associate { it.id to it.ordinal }
        // A speaker that vanished also counts, since its missing ordinal never equals the old one.
        val rename = before.any { (id, ordinal) -> after[id] != ordinal }
        _snapshot.update { it.copy(review = SpeakerReview(saved.size, rename, requested)) }
        publish()
    }

    /** Splits a meeting's system segments where the speaker changes within [ranges]. */
    private suspend fun recut(id: MeetingId, ranges: List<LabeledRange>): List<Segment> {
        val out = mutableListOf<Segment>()
        // Only system segments are returned; other sources are left out of the result.
        for (segment in repository.segments(id).orEmpty().filter { it.source == SourceKind.SYSTEM }) {
            // Segments with a user-set speaker or edited text are never cut.
            val pieces = if (segment.speakerSource == SpeakerSource.USER || segment.edited) {
                emptyList()
            } else {
                WordSpeakerCut.cut(segment.words, near(ranges, segment), settings.diarization)
            }
            // Zero or one piece means there is no speaker change, so the stored segment is kept
            // unchanged.
            if (pieces.size <= 1) { out.add(segment); continue }

            // The first part keeps the segment's start and the last keeps its end, so the parts
            // still cover the whole segment. For example, a 1000–5000 segment cut into 1200–2500
            // and 2600–4800 is stored as 1000–2500 and 2600–5000.
            val parts = pieces.mapIndexed { i, piece ->
                NewSegment(
                    startMs = if (i == 0) segment.startMs else piece.startMs,
                    endMs = if (i == pieces.lastIndex) segment.endMs else piece.endMs,
                    text = piece.words.joinToString(" ") { it.text },
                    words = piece.words,
                    source = SourceKind.SYSTEM,
                    speakerId = segment.speakerId,
                    speakerSource = segment.speakerSource,
                )
            }
            val saved = repository.splitSegment(segment.id, parts)
            // The live transcript takes the ids returned by the repository, so later corrections
            // match stored rows.
            live.split(segment.id, saved.map { LivePart(it.startMs, it.endMs, it.text, it.speakerId, it.id) })
            out.addAll(saved)
        }
        return out
    }

    /** Ranges within two seconds of [segment], or all of [ranges] if none are. */
    private fun near(ranges: List<LabeledRange>, segment: Segment): List<LabeledRange> {
        val pad = NEAR_MS
        // Keeps ranges that overlap the segment widened by the pad on each side. A 10000–12000
        // segment keeps ranges ending after 8000 and starting before 14000.
        val nearby = ranges.filter { it.endMs > segment.startMs - pad && it.startMs < segment.endMs + pad }
        return nearby.ifEmpty { ranges }
    }

    override suspend fun mergeSpeakers(from: Int, into: Int) = correct {
        val speakers = book ?: return@correct
        val pair = speakers.merge(from, into) ?: return@correct
        val (fromId, intoId) = pair
        live.replaceSpeaker(fromId, intoId)
        // The merged speaker's anchor moves over unless the target already has one.
        anchors.remove(fromId)?.let { if (!anchors.containsKey(intoId)) anchors[intoId] = it }
    }

    override suspend fun moveSentences(segmentIds: List<Long>, to: Int?) = correct {
        if (segmentIds.isEmpty()) return@correct
        // Without a book the move is skipped and live is left unchanged.
        val book = book ?: return@correct
        val speaker = book.move(segmentIds, to)
        live.setSpeaker(segmentIds, speaker)
    }

    override suspend fun nameSpeaker(ordinal: Int, name: String?) = correct {
        val names = book ?: return@correct
        val id = names.idOf(ordinal) ?: return@correct
        val clean = SpeakerNames.clean(name)
        // Re-typing the name the voice was already recognised as changes nothing.
        if (names.recognized(id) && clean != null && clean.equals(names.name(id), ignoreCase = true)) {
            return@correct
        }
        // A recognised voice given another name is refused.
        if (names.recognized(id)) {
            refuse(id)
        }
        names.name(ordinal, clean)
        // Clearing the name also drops the speaker's anchor.
        if (clean == null) { anchors.remove(id); return@correct }
        anchor(id)
        // A held speaker's voice is enrolled under the new name once no tracker runs.
        if (tracker == null && id in held) {
            // A failed enrolment is ignored, and the speaker is still no longer held.
            voices?.also { profiles -> runCatching { profiles.named(id, clean) } }
            held.remove(id)
        }
        // Other speakers recognised under the same name are refused and cleared.
        for (other in names.ids()) {
            if (other != id && names.recognized(other) &&
                names.name(other).equals(clean, ignoreCase = true)
            ) {
                refuse(other)
                names.set(other, null, NameSource.VOICE, null)
            }
        }
    }

    /**
     * The voice behind [ordinal] is not him: record it so it never becomes him
     * again, then put him down as unrecognised.
     */
    override suspend fun rejectVoice(ordinal: Int): Unit = correct {
        val names = book ?: return@correct
        val speakerId = names.idOf(ordinal) ?: return@correct
        // Only a recognised speaker has a voice to refuse; anyone else is left as is.
        if (!names.recognized(speakerId)) return@correct
        // Reads his voice before the name is cleared on the next line.
        refuse(speakerId)
        names.set(speakerId, null, NameSource.USER, null)
        anchors.remove(speakerId)
    }

    private fun refuse(speakerId: Long) {
        val voices = book ?: return
        val voice = voices.voiceOf(speakerId) ?: return
        // Refusals add up per speaker, and the same voice refused twice is stored once.
        rejected.getOrPut(speakerId) { mutableSetOf() }.add(voice)
    }

    override suspend fun editSentence(segmentId: Long, span: IntRange?, text: String, model: String?) = correct {
        val id = meetingId ?: return@correct
        // The edit is applied to the stored text, not the live copy; an unknown segment does
        // nothing.
        val stored = repository.segments(id).orEmpty().firstOrNull { it.id == segmentId } ?: return@correct
        val saved = repository.editSegment(
            segmentId,
            SentenceText.replace(stored.text, span, text),
            model,
        ) ?: return@correct
        // The live transcript changes only after the repository returns the saved segment, and
        // takes its values from it.
        live.retext(segmentId, saved.text, saved.original, saved.editedModel)
    }

    override suspend fun restoreSentence(segmentId: Long) = correct {
        val saved = repository.restoreSegment(segmentId) ?: return@correct
        live.retext(segmentId, saved.text, saved.original, saved.editedModel)
    }

    // Re-runs the final speaker pass with [count] speakers once the recording
    // is done or was interrupted.
    override suspend fun correctSpeakerCount(count: Int) {
        val id = meetingId ?: return
        val current = state
        // Ignored while recording is still running.
        if (current !is RecordingState.Done && current !is RecordingState.Interrupted) return
        val tracked = tracker ?: return
        speakerLock.withLock {
            applyFinalSpeakers(id, tracked.finalRanges(count), count)
        }
    }

    override suspend fun dismissReview() {
        speakerLock.withLock {
            _snapshot.update { it.copy(review = null) }
            // The review is cleared even while recording, but speakers are only dropped once the
            // session is inactive.
            if (state.active) return
            keepVoices()
            discardSpeakers()
            _snapshot.update { it.copy(voices = readiness()) }
        }
    }

    // Only valid once the recording has stopped.
    override suspend fun release() {
        lock.withLock {
            if (state.active) return
            // Takes lock before speakerLock. Any other path that holds both must use the same
            // order, or the two can deadlock.
            speakerLock.withLock {
                keepVoices()
                discardSpeakers()
                _snapshot.update { it.copy(voices = readiness()) }
            }
        }
    }

    private suspend fun correct(change: suspend () -> Unit) {
        if (meetingId == null) return
        // With no meeting, or while Preparing or Finalizing, the change is skipped silently and
        // nothing is published.
        if (state is RecordingState.Finalizing || state is RecordingState.Preparing) return
        speakerLock.withLock {
            change()
            publish()
        }
    }

    private fun discardSpeakers() {
        // book and held survive this, so readiness can still report the held voices.
        tracker?.close()
        tracker = null
        anchors.clear()
    }

    private fun publish() {
        // Read once so every lambda and the ordinals use the same book. Without a book, names are
        // null and no sentence counts as recognized.
        val names = book
        _snapshot.update {
            // When there is no queue, the previous queue status is kept.
            it.copy(
                sentences = live.sentences(
                    name = { speakerId -> names?.name(speakerId) },
                    recognized = { speakerId -> names?.recognized(speakerId) ?: false },
                    ordinal = { speakerId -> names?.ordinal(speakerId) },
                ),
                speakers = names?.ordinals().orEmpty(),
                queue = queue?.status?.value ?: it.queue,
                voices = readiness(),
            )
        }
    }

    private fun readiness(): Map<Int, VoiceReadiness> {
        val names = book ?: return emptyMap()
        if (voices == null) return emptyMap()
        // No tracker this session: only the held voices count, all as ready.
        if (tracker == null) return held
            .mapNotNull { id -> names.ordinal(id)?.let { it to VoiceReadiness.READY } }
            .toMap()
        val spans = live.spans()
        return names.ids().mapNotNull { id ->
            names.ordinal(id)?.let { ordinal ->
                // At least 20 s of speech marks a voice as ready.
                ordinal to when {
                    speech(spans[id]) >= 20_000L -> VoiceReadiness.READY
                    else -> VoiceReadiness.SHORT
                }
            }
        }.toMap()
    }

    /** Records the failure without throwing; the snapshot carries the reason. */
    private fun fail(reason: FailureReason, message: String): Boolean {
        // Replaces the whole snapshot, dropping sentences and speakers. Returns false so callers
        // can return its result.
        _snapshot.value = SessionSnapshot(state = RecordingState.Failed(reason, message))
        return false
    }

    // For example, a word at 100–400 with offset 5000 becomes 5100–5400.
    private fun TimedWord.shifted(offsetMs: Long): TimedWord =
        TimedWord(text, startMs + offsetMs, endMs + offsetMs)

    private val EndReason.key: String
        get() = name.lowercase()

    private suspend fun appQuit(quitNanos: Long) {
        // Finishes as DONE with APP_QUIT, using the quitNanos fixed when the quit was seen.
        finish(MeetingStatus.DONE, null, "", EndReason.APP_QUIT, quitNanos)
    }

    private suspend fun failed(failure: AudioSourceException) {
        // Passes the failure kind on, and a null message falls back to fixed text.
        interrupt(failure.failure, failure.message ?: "audio source failed")
    }

    private suspend fun captureError(failure: Exception) {
        // No failure kind is known here, and a null message gets fallback text.
        interrupt(null, failure.message ?: "capture failed")
    }

    private suspend fun decodeResultHandler(result: DecodeResult) {
        // Hands each decode result straight to the session without any filtering.
        onResult(result)
    }

    /**
     * Interrupts the session for [failure], falling back to a default message when it has none.
     */
    private suspend fun decodeFailureHandler(failure: Throwable) {
        // An empty but non-null message is passed through as is, since only null triggers the fallback.
        interrupt(null, failure.message ?: "transcription failed")
    }

    private companion object {
        /**
         * Nanoseconds per millisecond, for converting the *_MS values to clock ticks; for example,
         * 200 ms * 1,000,000 = 200,000,000 ns.
         */
        const val MILLI = 1_000_000L
        /**
         * One second expressed in nanoseconds (1,000 * MILLI).
         */
        const val CAPTURE_REPORT_NANOS = 1_000_000_000L
        /**
         * Multiplied by MILLI this is 200,000,000 ns, the unit used by the monotonic readings.
         */
        const val CAPTURE_STALL_MS = 200L
        const val CAPTURE_STALL = "capture_stall"
        const val NEAR_MS = 2000L
        const val AUTO_STOP = "auto_stop"
        const val OUTCOME_STOPPED = "stopped"
        const val OUTCOME_CANCELLED = "cancelled"
        const val OUTCOME_CONTINUED = "continued"
        /** Speech needed before a voice without a recognized profile is saved. */
        private const val KEEP_VOICE_MIN_MS = 20_000L
        /** Minimum accumulated speech before a voice is held to the profile. */
        private const val MIN_VOICE_MS = 20_000L
    }
}
