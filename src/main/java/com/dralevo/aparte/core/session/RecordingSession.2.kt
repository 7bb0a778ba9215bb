package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.EchoCanceller
import com.dralevo.aparte.core.audio.EchoProcessor
import com.dralevo.aparte.core.audio.RenderTimeline
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.diarization.KnownVoice
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.MeetingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordingSession(
    private val scope: CoroutineScope,
    private val devices: CaptureDevices,
    private val permissions: CapturePermissions,
    private val runtime: SpeechRuntime,
    private val repository: MeetingRepository,
    private val dispatchers: DispatcherProvider,
    private val clock: MonotonicClock,
    private val wallClock: WallClock,
    private val settings: PipelineSettings,
    private val measurements: Measurements,
) : RecorderControl, SpeakerCorrections {

    private val lock = Mutex()
    private val speakerLock = Mutex()
    private var tracker: SpeakerTracker? = null
    private var book: SpeakerBook? = null
    private var known: List<KnownVoice> = emptyList()
    private val rejected = mutableMapOf<Long, MutableSet<Long>>()
    private val tried = mutableMapOf<Long, Long>()
    private val anchors = mutableMapOf<Long, FloatArray>()
    private val held = mutableSetOf<Long>()
    private val _snapshot = MutableStateFlow(SessionSnapshot())
    private val live = LiveTranscript()
    private val pacer = CaptionPacer()
    private val captionTexts = mutableMapOf<SourceKind, CaptionText>()
    private val firstCaptions = mutableMapOf<SourceKind, Long>()
    private var loadCheckedNanos: Long? = null
    private lateinit var config: RecordingConfig
    private var meetingId: MeetingId? = null
    private var originNanos = 0L

    private var activeNanos = 0L
    private var resumedNanos = 0L
    private var channels: Map<SourceKind, Channel> = emptyMap()
    private var timeline: RenderTimeline? = null
    private var echo: EchoCanceller? = null
    private var echoProcessor: EchoProcessor? = null
    private var queue: DecodeQueue? = null
    private var capture: Job? = null
    private var activity: AutoCloseable? = null
    private var lastSystemSoundNanos = 0L
    private var capturedNanos = 0L
    private var watch: Job? = null
    private var startRequestedNanos: Long? = null
    private var endDetector: EndOfMeetingDetector? = null
    private var appsCheckedNanos: Long? = null
    private var spoke = false
    private var ending = false
    @Volatile private var pendingEnd: EndSignal? = null
    @Volatile private var keepRequested = false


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
                book = SpeakerBook(repository, id, settings.speakerColors)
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
                    echo = EchoCanceller(render, processor, settings.echoHoldMs * 1_000_000L)
                }
            }
            val decodeQueue = DecodeQueue(
                scope = scope,
                engines = { runtime.engine(config.language) },
                dispatcher = dispatchers.transcription,
                clock = clock,
                settings = settings,
                onUtterance = ::decodeResultHandler,
                onFailure = { failure -> scope.launch { decodeFailureHandler(failure) } },
            ).also { it.start() }
            queue = decodeQueue
            activity = devices.beginActivity()
            startRequestedNanos = requested
            capture = launchCapture()
            _snapshot.update { it.copy(RecordingState.Recording(id), startedAt) }
            // The elapsed time is divided by 1_000_000 for ms, e.g. 45_000_000 gives 45 ms.
            measurements.event("state", "value" to "recording", "ms" to (measurements.now() - requested) / 1_000_000L)
            true
        }
    }

}
