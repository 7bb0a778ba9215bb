package com.dralevo.aparte.feature.onboarding

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.analytics.AiProvider
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.assets.ModelAsset
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.session.SpeechRuntimeState
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.TranscriptionChoiceState
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * First-run onboarding flow.
 *
 * The overlay shows whenever [OnboardingUiState.visible] is true. [finish] records completion
 * so the flow does not reappear, and [restart] clears that flag to show it again.
 *
 * Permissions are requested through [permissions].
 */
@Suppress("TooManyFunctions")
class OnboardingPresenter(
    private val settings: SettingsStore,
    val permissions: PermissionsPresenter,
    private val installer: ModelInstaller,
    private val scope: CoroutineScope,
    private val onInstalled: () -> Unit = {},
    private val onConnect: (ProviderKind) -> Unit = {},
    private val speech: StateFlow<SpeechRuntimeState>? = null,
    private val choice: TranscriptionChoice? = null,
    // PIN setup for the security step.
    val security: PinFormPresenter? = null,
    // Emits whether voices can be recognized.
    private val voices: Flow<Boolean>? = null,
    val plans: Boolean = false,
    private val onPlans: () -> Boolean = { false },
    private val analytics: Analytics = NoOpAnalytics,
    val beta: Boolean = false,
    private val onWaitlist: () -> Unit = {},
) {
    // This is seeded with the installer's current state so the UI has it before the collector
    // first runs.
    private val _state = MutableStateFlow(OnboardingUiState(install = installer.state.value))
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()
    private var pending: (() -> Unit)? = null
    private var chosen: AiProvider? = null

    /** The assets this platform installs. */
    val assets: List<ModelAsset>
        get() = installer.assets

    /** Speech models that ship inside the app and need no download. */
    val bundled: List<ModelAsset>
        get() = SpeechModels.bundled

    /** The steps this build shows, in carousel order. */
    val steps: List<OnboardingStep>
        get() = OnboardingStep.visible(plans, _state.value.skipModels, beta)

    init {
        scope.launch { installer.state.collect { current -> _state.update { it.copy(install = current) } } }
        // Mirror the speech runtime state into the UI state: loading shows as preparing.
        speech?.let { flow ->
            scope.launch {
                flow.collect { runtime ->
                    _state.update { it.copy(preparing = runtime == SpeechRuntimeState.Loading) }
                }
            }
        }
        voices?.let { hasKey -> scope.launch { hasKey.collect { stored -> _state.update { it.copy(recognizeVoices = stored) } } } }
        choice?.let { selection -> scope.launch { selection.state.collect { current -> _state.update { it.copy(transcription = current) } } } }
        // Restore the saved position; a saved step this build does not show falls back to
        // the provider step, and no saved step starts at the welcome step.
        scope.launch {
            // Any stored value other than "1", including none, counts as not done.
            val done = settings.get(DONE) == DONE_VALUE
            val saved = OnboardingStep.restore(settings.get(STEP)) ?: OnboardingStep.WELCOME
            val resume = when {
                saved == OnboardingStep.PLANS && !plans -> OnboardingStep.PROVIDER
                saved == OnboardingStep.BETA && !beta -> OnboardingStep.PROVIDER
                else -> saved
            }
            // Loaded becomes true only after settings are read, and visibility is decided at that
            // moment.
            _state.update { it.copy(loaded = true, visible = !done, step = resume) }
            if (!done) enter(resume)
        }
    }

    /**
     * Advances to the next visible step, or completes onboarding after the last one.
     * In models-only mode it just closes the overlay.
     */
    fun next() {
        val current = _state.value
        // Models-only mode only hides the overlay. It does not call finish, so completion is not
        // persisted, no analytics event is sent and any pending action stays queued.
        if (current.modelsOnly) return close()
        // Steps are compared by enum ordinal, so this relies on OnboardingStep declaring its steps
        // in carousel order. Hidden steps are not in the list and are skipped.
        val following = steps.firstOrNull { it.ordinal > current.step.ordinal }
        // Past the last visible step, onboarding completes: completion is recorded and then the
        // queued pending action runs.
        if (following == null) return done()
        _state.update { it.copy(step = following) }
        scope.launch { settings.set(STEP, following.name) }
        enter(following)
    }

    /** Skips the provider step without connecting anything. */
    fun skipProvider() = next()

    /** Advances and runs [action] once onboarding completes. */
    fun connectLater(action: () -> Unit) {
        pending = action
        next()
    }

    /** The plans page's completing action. */
    fun plansDone() {
        // Calls made when the current step is not PLANS are ignored.
        if (_state.value.step == OnboardingStep.PLANS) done()
    }

    /** Starts the model download and, for Apple speech, the offline language pack. */
    fun download() {
        installer.start()
        downloadLanguage()
    }

    /** Installs the offline language pack for the current Apple-speech locale. */
    fun downloadLanguage() {
        val current = _state.value.transcription
        // This does nothing unless Apple speech is the current engine, or when no choice is
        // supplied.
        if (current.apple) choice?.installLanguage(current.locale)
    }

    /** Picking a speech engine applies it. */
    fun selectEngine(kind: TranscriptionEngineKind) {
        choice?.select(kind)
    }

    fun pause() {
        installer.pause()
    }

    fun connect(kind: ProviderKind) {
        // The provider is stored before advancing so the completion event can report it. onConnect
        // is deferred until onboarding completes.
        chosen = provider(kind)
        connectLater { onConnect(kind) }
    }

    private fun done() {
        finish()
        // Pending is cleared before it is invoked, so the action runs at most once even if it
        // calls back into the presenter.
        val action = pending
        pending = null
        action?.invoke()
    }

    /** Records completion and dismisses. */
    fun finish() {
        val current = _state.value
        // The completion event is tracked only when a full flow was on screen. Calling finish
        // while hidden or in models-only mode records completion silently.
        if (current.visible && !current.modelsOnly) {
            analytics.track(AnalyticsEvent.OnboardingCompleted(chosen))
        }

        // The overlay hides immediately, while the settings writes happen later on the scope.
        _state.update { it.copy(visible = false, modelsOnly = false) }
        scope.launch {
            settings.set(DONE, DONE_VALUE)
            // The saved step is cleared so a later restart begins at the welcome step rather than
            // a stale position.
            settings.set(STEP, null)
        }
    }

    /** Presents the whole flow again from the top. */
    fun restart() {
        // Any queued connect action and chosen provider are dropped, so a new run does not
        // complete with stale choices.
        pending = null
        chosen = null
        _state.update { it.copy(visible = true, modelsOnly = false, step = OnboardingStep.WELCOME) }
        scope.launch {
            settings.set(DONE, null)
            settings.set(STEP, null)
        }
    }

    /** Models-only entry point: opens onboarding on the models step. */
    fun showModels() {
        _state.update { it.copy(visible = true, modelsOnly = true, step = OnboardingStep.MODELS) }
        enter(OnboardingStep.MODELS)
    }

    /** Opens the waitlist from the beta step. */
    fun waitlist() {
        onWaitlist()
    }

    /** Apple speech is loaded, selected and ready, and this platform has no assets to install. */
    fun appleReady(transcription: TranscriptionChoiceState): Boolean =
        transcription.loaded && transcription.apple && transcription.ready && installer.assets.isEmpty()

    private fun close() {
        _state.update { it.copy(visible = false, modelsOnly = false) }
    }

    /** Re-reads whichever system state the step depends on. */
    private fun enter(step: OnboardingStep) {
        when (step) {
            OnboardingStep.PERMISSIONS -> permissions.refresh()
            OnboardingStep.MODELS -> {
                // Re-read engine state like we re-read permission grants on entry.
                choice?.refresh()
                scope.launch {
                    // A failure reading free space leaves freeBytes null instead of ending the
                    // coroutine, so check still runs.
                    _state.update { it.copy(freeBytes = runCatching { installer.freeBytes() }.getOrNull()) }
                    installer.check()
                }
            }
            // When onPlans returns false, the plans step completes onboarding at once instead of
            // showing.
            OnboardingStep.PLANS -> if (!onPlans()) done()
            OnboardingStep.WELCOME, OnboardingStep.SECURITY, OnboardingStep.PROVIDER,
            OnboardingStep.BETA,
            -> Unit
        }
    }

    companion object {
        const val DONE = "onboarding.done"
        const val STEP = "onboarding.step"
        private const val DONE_VALUE = "1"

        /** Maps a connectable provider kind to its analytics provider. */
        fun provider(kind: ProviderKind): AiProvider = when (kind) {
            ProviderKind.ANTHROPIC -> AiProvider.ANTHROPIC
            ProviderKind.OPENAI_COMPATIBLE -> AiProvider.OPENAI
            ProviderKind.APPLE_INTELLIGENCE -> AiProvider.APPLE_INTELLIGENCE
        }
    }
}
