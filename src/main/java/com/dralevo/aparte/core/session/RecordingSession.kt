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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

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
    private val voices: VoiceProfiles? = null,
) : RecorderControl, SpeakerCorrections {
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
    }
}
