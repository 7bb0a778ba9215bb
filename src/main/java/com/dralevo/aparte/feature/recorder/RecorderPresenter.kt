package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.FixedTimeFormat
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.FailureReason
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingConfig
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.RecordingPreferences
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.session.SettingsPane
import com.dralevo.aparte.core.session.SystemSettingsLauncher
import com.dralevo.aparte.core.storage.MeetingContexts
import com.dralevo.aparte.core.storage.MeetingGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone

/**
 * Owns the UI logic for recording; the view renders [state]. All audio is driven
 * and observed through [RecorderControl].
 */
class RecorderPresenter(
    private val control: RecorderControl,
    private val catalog: AudioCatalog,
    private val settings: SystemSettingsLauncher,
    private val defaults: RecordingDefaults,
    private val scope: CoroutineScope,
    private val silentWarningMs: Long = 10_000,
    private val openModels: () -> Unit = {},
    private val clock: WallClock = SystemWallClock,
    private val format: TimeFormat = FixedTimeFormat(TimeZone.currentSystemDefault()),
    providers: Flow<Boolean> = flowOf(true),
    private val openPermissions: () -> Unit = {},
    private val onSystemAudio: (Boolean) -> Unit = {},
    private val types: () -> List<MeetingTypeOption> = { emptyList() },
    groups: Flow<List<MeetingGroup>> = flowOf(emptyList()),
    typeGroups: Flow<Map<String, Long>> = flowOf(emptyMap()),
    // Prepares a meeting for the asked group; when null, a new meeting skips the ask
    // and opens setup directly.
    private val prepare: (suspend (Long?) -> Unit)? = null,
    // Looks up a planned meeting by id.
    private val planned: suspend (MeetingId) -> Meeting? = { null },
    // Shows the active recording.
    private val showActive: () -> Unit = {},
    private val access: WriteAccess = AlwaysWritable,
    // Reports recording errors.
    private val analytics: Analytics = NoOpAnalytics,
) {
    private val _state = MutableStateFlow(RecorderUiState())
    val state: StateFlow<RecorderUiState> = _state.asStateFlow()

    private var systemHeard = false
    private val preferences = MutableStateFlow(RecordingPreferences())
    // Starts as Idle, so a first Idle snapshot counts as no change.
    private var lastState: RecordingState = RecordingState.Idle
    // -1 means no silence bucket has been reported since silence last fell below silentWarningMs.
    private var silentBucket = -1L
    private var silentDismissed = false
    private var typeDefaults: Map<String, Long> = emptyMap()
    // The user picked a group by hand; then a type auto-default must not override it.
    private var groupPicked = false
    // Called with the new meeting's id once a start begins recording.
    private var linked: ((MeetingId) -> Unit)? = null
    // Whether a pending start is waiting to hand its meeting id to `linked`.
    private var started = false

    init {
        scope.launch { control.snapshot.collect { snapshot -> apply(snapshot) } }
        scope.launch { defaults.observe().collect { prefs -> preferences.value = prefs } }
        scope.launch { providers.collect { ready -> _state.update { it.copy(providerReady = ready) } } }
        scope.launch { groups.collect { list -> _state.update { it.copy(groups = list) } } }
        // The map is replaced whole on each emission. It is read when a type is chosen, not
        // applied back to the current form.
        scope.launch { typeGroups.collect { defaults -> typeDefaults = defaults } }
    }

    /**
     * Begin a new meeting: ask where it should go when a [prepare] step exists and the
     * provider is ready, otherwise open the setup form directly.
     */
    fun newMeeting(groupId: Long? = null, onStarted: ((MeetingId) -> Unit)? = null) {
        // A blocked write does nothing. A running session shows the busy notice instead.
        if (!access.allows(WriteAction.RECORD) || refuseWhileRunning()) return
        linked = onStarted
        started = false
        // Without a prepare step or a ready provider, there is nothing to ask, so the form opens
        // straight away.
        if (prepare != null && _state.value.providerReady) {
            _state.update { it.copy(problem = null, asking = true, askGroup = groupId) }
        } else {
            openSetup(groupId)
        }
    }

    /** Back out of the ask without starting anything. */
    fun closeAsk() {
        linked = null
        _state.update { it.copy(asking = false) }
    }

    /** Leave the ask and open the setup form for the asked group. */
    fun recordNow() {
        val group = _state.value.askGroup
        _state.update { it.copy(asking = false) }
        openSetup(group)
    }

    /** Leave the ask and prepare the meeting for the asked group through [prepare]. */
    fun prepareMeeting() {
        // Access can lapse while the ask is shown. Then the ask is closed without preparing
        // anything.
        if (!access.allows(WriteAction.RECORD)) { closeAsk(); return }
        val group = _state.value.askGroup
        val create = prepare ?: return
        closeAsk()
        // closeAsk has already dropped `linked`, so a prepared meeting never gets an onStarted
        // callback.
        scope.launch { create(group) }
    }

    /** Start a planned meeting, pre-filling the form from it. */
    fun startPlanned(id: MeetingId) {
        if (!access.allows(WriteAction.RECORD) || refuseWhileRunning()) return
        linked = null
        // Setup first, then let the planned meeting override type, title and context.
        scope.launch {
            // A lookup that finds nothing, or finds a meeting no longer planned, opens nothing.
            val meeting = planned(id) ?: return@launch
            if (!meeting.planned) return@launch
            // openSetup clears plannedId and the text fields, so the planned values must be
            // written after it.
            openSetup(meeting.groupId)
            _state.update { current ->
                // A type that no longer exists falls back to the setup baseline.
                val typeId = meeting.typeId
                    ?.takeIf { id -> current.types.any { it.id == id } }
                    ?: current.config.typeId
                // plannedId is set last so start() carries it into the config.
                current.copy(
                    config = current.config.copy(typeId = typeId),
                    name = meeting.title ?: "",
                    context = meeting.context ?: "",
                    plannedId = id,
                )
            }
        }
    }

    /**
     * Start immediately with the remembered config, skipping the setup form.
     * No-op while already recording.
     */
    fun startNow(groupId: Long? = null, onStarted: ((MeetingId) -> Unit)? = null) {
        if (!access.allows(WriteAction.RECORD) || refuseWhileRunning()) return
        linked = onStarted
        started = false
        // Apply the resolved config while the form is closed, then fire the start.
        val change = setup(groupId)
        // setup marks the form open, so the flag is turned back off here before start() runs.
        _state.update { change(it).copy(inSetup = false) }
        start()
    }

    /** Open the setup form. */
    fun openSetup(groupId: Long? = null) {
        if (!access.allows(WriteAction.RECORD)) return
        _state.update(setup(groupId))
    }

    /**
     * The settings half of opening a capture, as a pure function over a baseline
     * captured up front — so [startNow] can land it without the form ever showing.
     * A known [groupId] wins over the type's default group and marks the group as
     * picked.
     */
    private fun setup(groupId: Long?): (RecorderUiState) -> RecorderUiState {
        // Everything is read when setup() is called, not when its result runs. The returned
        // function only copies these values into whatever state it is given.
        val known = _state.value.groups
        val seed = groupId.takeIf { id -> known.any { it.id == id } }
        // Every setup starts with no manual pick unless a known group was passed in. This lets the
        // type default drive the group until setGroup is called.
        groupPicked = seed != null
        // A failing device, app or type lookup gives an empty list, so the form still opens.
        val inputs = runCatching { catalog.inputDevices() }.getOrDefault(emptyList())
        val apps = runCatching { catalog.audioApps() }.getOrDefault(emptyList())
        val options = runCatching { types() }.getOrDefault(emptyList())
        var config = preferences.value.config(inputs, AppNames.meetingPrefixes)
        // Only a type that still exists is kept; otherwise fall back to the first option.
        val typeId = config.typeId.takeIf { id -> options.any { it.id == id } }
            ?: options.firstOrNull()?.id
        config = config.copy(typeId = typeId)
        // An explicit group wins. Otherwise the chosen type's default group is used, and that may
        // be null.
        config = config.copy(groupId = seed ?: typeGroup(config.typeId))
        // The default title is taken when setup opens. start() works out a fresh one if the name
        // is still blank.
        val defaultTitle = MeetingTime.defaultTitle(clock.epochMillis(), format)
        return { current ->
            current.copy(
                inSetup = true,
                config = config,
                name = "",
                title = defaultTitle,
                context = "",
                microphones = inputs,
                types = options,
                appOptions = AppNames.options(apps),
                problem = null,
                asking = false,
                plannedId = null,
            )
        }
    }

    /** Dismiss the "busy" notice. */
    fun closeBusy() { _state.update { it.copy(busy = false) } }

    /** Dismiss the "busy" notice and show the recording in progress. */
    fun goToActive() {
        closeBusy()
        showActive()
    }

    // A new start has to find us idle; while one is running, show the busy notice instead.
    private fun refuseWhileRunning(): Boolean {
        if (!_state.value.running) return false
        _state.update { it.copy(busy = true) }
        return true
    }

    /** Back out of the setup form. */
    fun closeSetup() {
        linked = null
        _state.update { it.copy(inSetup = false) }
    }

    fun setName(name: String) { _state.update { it.copy(name = name) } }

    fun setContext(context: String) {
        // Context is capped at 4000 characters.
        _state.update { it.copy(context = context.take(4000)) }
    }

    fun setType(id: String) {
        // Ignore an id that no longer exists.
        if (_state.value.types.none { it.id == id }) return
        // Follow the default folder for the new type unless the user has chosen one.
        updateConfig { it.copy(typeId = id, groupId = if (groupPicked) it.groupId else typeGroup(id)) }
    }

    /** Pick the folder by hand; this overrides any type default. */
    fun setGroup(id: Long?) {
        // Only a group that still exists is accepted.
        if (id != null && _state.value.groups.none { it.id == id }) return
        groupPicked = true
        updateConfig { it.copy(groupId = id) }
    }

    fun setLanguage(language: LanguageHint) { updateConfig { it.copy(language = language) } }

    fun setMicrophone(uid: String?) { updateConfig { it.copy(microphoneId = uid) } }

    fun setSystemAudio(bundlePrefix: String?) {
        updateConfig { it.copy(systemAppBundle = bundlePrefix) }
    }

    /** Start recording with the current config. */
    fun start() {
        // Re-check at the point of the act: access can lapse while the setup form is open.
        if (!access.allows(WriteAction.RECORD)) {
            _state.update { it.copy(inSetup = false) }
            return
        }
        // The handoff is armed only when a callback was given. Otherwise apply() has nothing to
        // deliver.
        started = linked != null
        // The typed name, or the default date-and-time title.
        val title = MeetingTime.chosen(
            _state.value.name,
            MeetingTime.defaultTitle(clock.epochMillis(), format),
        )
        // Close the form and show the starting state right away; `linked` is only
        // invoked once the session actually begins recording.
        _state.update {
            it.copy(
                config = it.config.copy(title = title, context = MeetingContexts.clean(it.context), plannedId = it.plannedId),
                inSetup = false,
                problem = null,
                starting = true,
                inNote = linked != null,
            )
        }
        // These flags are per start: the silence warning, its bucket and "system heard" all begin
        // fresh with each session.
        silentDismissed = false
        silentBucket = -1L
        systemHeard = false
        val config = _state.value.config
        // With system capture on, the listener is first told "not heard". It hears true again once
        // the system level passes HEARD_LEVEL.
        if (config.captureSystem) onSystemAudio(false)
        // Stores the config's type as the default, then starts recording. A null typeId keeps the
        // stored default; if setType throws, recording never starts.
        scope.launch {
            config.typeId?.let { defaults.setType(it) }
            control.start(config)
        }
    }

    fun pause() { scope.launch { control.pause() } }

    fun resume() { scope.launch { control.resume() } }

    fun stop() { scope.launch { control.stop() } }

    /** "Keep recording": dismiss the auto-stop banner, leave the session running. */
    fun keepRecording() {
        // The banner is cleared locally first. apply() also clears autoStop whenever the phase is
        // not RECORDING.
        _state.update { it.copy(autoStop = null) }
        scope.launch { control.keepRecording() }
    }

    /**
     * Dismiss a warning banner. Dismissing the system-audio silence warning keeps it
     * from coming back until the next start.
     */
    fun dismissProblem() {
        // Only the system-audio warning is remembered as dismissed. Other problems can come back
        // on a later state change.
        if (_state.value.problem == RecorderProblem.SystemAudioSilent) silentDismissed = true
        _state.update { it.copy(problem = null) }
    }

    /** Open the given system settings pane. */
    fun openSettings(pane: SettingsPane) = settings.open(pane)

    /** Dismiss the banner and open the permissions screen. */
    fun showPermissions() {
        dismissProblem()
        openPermissions()
    }

    /** Handle a model-download / init failure: dismiss it and open the model downloader. */
    fun downloadModels() {
        _state.update { it.copy(problem = null) }
        openModels()
    }

    /** The group [typeId] defaults to, if its default still names a real group. */
    private fun typeGroup(typeId: String?): Long? {
        // A type with no stored default gives no group, and so does a null type.
        val stored = typeDefaults[typeId] ?: return null
        // A default that points at a deleted group is ignored.
        return stored.takeIf { _state.value.groups.any { group -> group.id == it } }
    }

    private fun updateConfig(transform: (RecordingConfig) -> RecordingConfig) {
        _state.update { it.copy(config = transform(it.config)) }
    }

    private fun apply(snapshot: SessionSnapshot) {
        val current = snapshot.state
        val stateChanged = current != lastState
        lastState = current
        // Hand the new meeting's id over once a start we armed begins recording; any
        // other state change except Preparing drops the pending handoff.
        if (started && current is RecordingState.Recording) {
            started = false
            val navigate = linked
            linked = null
            navigate?.invoke(current.meetingId)
        } else if (started && stateChanged && current != RecordingState.Preparing) {
            started = false
            linked = null
        }
        val uiPhase = when (current) {
            RecordingState.Preparing -> RecorderPhase.PREPARING
            is RecordingState.Recording -> RecorderPhase.RECORDING
            is RecordingState.Paused -> RecorderPhase.PAUSED
            is RecordingState.Finalizing -> RecorderPhase.FINALIZING
            else -> RecorderPhase.IDLE
        }
        // Problems come only from a state change, so a repeated Failed snapshot does not bring
        // back a banner the user dismissed.
        val reported = if (stateChanged) problemFor(current) else null
        // Silence is checked only while recording. Paused or finalizing sessions never raise the
        // warning.
        val silence = if (uiPhase == RecorderPhase.RECORDING) silentProblem(snapshot.systemSilentMs) else null
        // Only a silence warning that isn't overridden by a state problem is tracked.
        if (reported == null && silence != null) {
            // Tracked once per new silence bucket, because silentProblem returns non-null only
            // when the bucket changes.
            analytics.track(AnalyticsEvent.AppError(ErrorArea.RECORDING, ErrorKind.SILENT_AUDIO))
        }
        // Report the first time system audio is heard in this session.
        if (!systemHeard && (snapshot.levels[SourceKind.SYSTEM] ?: 0f) > HEARD_LEVEL) {
            systemHeard = true
            onSystemAudio(true)
        }
        _state.update {
            // Starting lasts until the recording state changes.
            val stillStarting = it.starting && !stateChanged
            // Drop the in-note and busy flags once there is no session and no start pending.
            val keepInNote = it.inNote && (uiPhase != RecorderPhase.IDLE || stillStarting)
            // Busy and in-note stay on while a session exists or a start is still pending.
            val keepBusy = it.busy && (uiPhase != RecorderPhase.IDLE || stillStarting)
            it.copy(
                phase = uiPhase,
                elapsedMs = snapshot.elapsedMs,
                micLevel = snapshot.levels[SourceKind.MICROPHONE] ?: 0f,
                systemLevel = snapshot.levels[SourceKind.SYSTEM] ?: 0f,
                delayed = snapshot.queue.delayed,
                // Keep the problem sticky: a new one wins, otherwise the last one stays.
                problem = reported ?: silence ?: it.problem,
                autoStop = if (uiPhase == RecorderPhase.RECORDING) snapshot.autoStop else null,
                starting = stillStarting,
                inNote = keepInNote,
                busy = keepBusy,
            )
        }
    }

    /**
     * The user-facing problem this state reports: a failure by its reason, or an
     * interruption. Null for any other state.
     */
    private fun problemFor(state: RecordingState): RecorderProblem? = when (state) {
        is RecordingState.Failed -> when (state.reason) {
            FailureReason.MICROPHONE_PERMISSION -> RecorderProblem.MicrophoneDenied
            // A missing model and a failed model show the same problem, which leads to the
            // downloader.
            FailureReason.MODELS_MISSING, FailureReason.MODELS_FAILED ->
                RecorderProblem.ModelsMissing(state.message)
            FailureReason.SOURCE_FAILED -> RecorderProblem.Failed(state.message)
        }
        is RecordingState.Interrupted -> RecorderProblem.Interrupted(state.message)
        else -> null
    }

    /**
     * Warn when system audio has stayed silent while another app is playing.
     * Re-notify once per further [silentWarningMs] of silence, unless dismissed.
     */
    private fun silentProblem(silentMs: Long): RecorderProblem? {
        // Below the threshold the bucket resets to -1, so a later silent stretch warns again from
        // its first bucket.
        if (silentMs < silentWarningMs) {
            silentBucket = -1L
            return null
        }
        if (silentDismissed) return null
        // Silence is counted in whole warning periods. With silentWarningMs at 10_000, 9_999 ms
        // returns early, 10_000 to 19_999 ms is bucket 1 and 25_000 ms is bucket 2, so each bucket
        // warns at most once.
        val bucket = silentMs / silentWarningMs
        if (bucket == silentBucket) return null
        // The bucket is marked even when no app is playing, so the app list is read again only
        // when the next bucket begins.
        silentBucket = bucket
        val apps = runCatching { catalog.audioApps() }.getOrDefault(emptyList())
        // Silence alone gives no warning: some app other than this one must be playing.
        val hasMusic = apps.any { it.playing && !AppNames.isSelf(it.bundleId) }
        return RecorderProblem.SystemAudioSilent.takeIf { hasMusic }
    }

    private companion object {
        // System level above which system audio counts as heard.
        const val HEARD_LEVEL = 0.001f
    }
}
