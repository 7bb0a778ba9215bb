package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.options
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.SystemAudioProbe
import com.dralevo.aparte.core.session.SystemSettingsLauncher
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.OngoingTranscriptPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.ProviderSlot
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import kotlinx.coroutines.flow.map
import org.koin.core.scope.Scope

/**
 * The has* flags are fixed once, when the presenter is built, while subscriptionPlans and the
 * other callbacks query the scope again on every call.
 */
private fun createOnboardingPresenter(scope: Scope) = OnboardingPresenter(
    store = scope.get<SettingsStore>(),
    permissions = scope.get<PermissionsPresenter>(),
    installer = scope.get<ModelInstaller>(),
    scope = scope.get<AppScope>().ui,
    preload = { scope.get<SpeechRuntime>().preload() },
    addProvider = { kind -> scope.settingsAddAndOpen(kind) },
    transcribing = scope.get<SpeechRuntime>().state,
    transcription = scope.get<TranscriptionChoice>(),
    pin = PinFormPresenter(scope.get<SecurityControl>(), scope.get<AppScope>().ui),
    voices = scope.get<VoiceProfiles>().observeAvailable(),
    // Subscriptions are optional; without them the plan step is left out.
    hasSubscriptions = scope.getOrNull<Subscriptions>() != null,
    subscriptionPlans = {
      firstUsePlans(
        subscriptions = scope.getOrNull<Subscriptions>(),
        paywall = scope.getOrNull<PaywallPresenter>(),
      )
    },
    analytics = scope.get<Analytics>(),
    // The waitlist step is present only where beta mode is registered.
    hasWaitlist = scope.getOrNull<BetaMode>() != null,
    confirmWaitlist = { WebCheckout.open(Beta.waitlist()) },
  )

/**
 * The presenter sees only whether a recording is running, not the rest of the session snapshot.
 */
private fun createPermissionsPresenter(scope: Scope) =
  PermissionsPresenter(
    permissions = scope.get<CapturePermissions>(),
    launcher = scope.get<SystemSettingsLauncher>(),
    settings = scope.get<SettingsStore>(),
    scope = scope.get<AppScope>().ui,
    // Suspend reference to the platform's system-audio probe.
    systemAudioProbe = scope.get<SystemAudioProbe>()::probe,
    snapshots = scope.get<RecordingSession>().snapshot.map { it.isRecording },
  )

/** Opens the settings window with the add-provider form for [kind]. */
private fun Scope.settingsAddAndOpen(kind: ProviderKind) {
  // The add form is started before the window opens, so the window shows that form rather than its
  // previous section.
  get<SettingsPresenter>().startAdd(ProviderSlot.of(kind))
  get<AppWindows>().openSettings()
}

private fun Scope.selectLibraryPage(page: Long) = get<LibraryPresenter>().selectPage(page)

private fun Scope.selectLibraryMeeting(id: MeetingId) = get<LibraryPresenter>().select(id)

/**
 * The callbacks resolve their dependencies from the scope only when invoked. openOnboarding looks
 * up RecorderPresenter itself, which works only because that lookup runs after construction;
 * resolving it eagerly here would recurse into this factory.
 */
private fun Scope.createRecorderPresenter(): RecorderPresenter =
  RecorderPresenter(
    recorder = get<RecorderControl>(),
    devices = get<AudioCatalog>(),
    launcher = get<SystemSettingsLauncher>(),
    defaults = get<RecordingDefaults>(),
    scope = get<AppScope>().ui,
    openOnboarding = {
      get<TranscriptionChoice>().focus(get<RecorderPresenter>().state.value.config.language)
      get<OnboardingPresenter>().showModels()
    },
    formatElapsed = get<TimeFormat>(),
    providerOptions =
      get<ConnectionRepository>()
        .observeConnections()
        .map { connections -> connections.map { it.kind } },
    openSettings = {
      get<SettingsPresenter>().select(SettingsSection.PERMISSIONS)
      get<AppWindows>().openSettings()
    },
    permissionGranted = { heard ->
      systemAudioResult(heard)
    },
    retrieveSkills = { get<MeetingTypeSource>().options() },
    meetingGroups = get<MeetingGroupRepository>().observeGroups(),
    groupDefaults = get<MeetingGroupRepository>().observeTypeDefaults(),
    start = { config -> get<RecordingSession>().start(config) },
    stop = { id -> get<RecordingSession>().stop(id) },
    openLive = { get<OngoingTranscriptPresenter>().open() },
    access = get<WriteAccess>(),
    analytics = get<Analytics>(),
  )

/**
 * Maps the recorder's boolean report onto the two permission outcomes: true calls
 * systemAudioHeard, false calls systemAudioUsed.
 */
private fun Scope.systemAudioResult(heard: Boolean) {
  val permissions = get<PermissionsPresenter>()
  if (heard) permissions.systemAudioHeard() else permissions.systemAudioUsed()
}
