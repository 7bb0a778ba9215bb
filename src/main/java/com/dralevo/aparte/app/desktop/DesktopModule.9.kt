package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.app.desktop.fake.FakeCaptureDevices
import com.dralevo.aparte.app.desktop.fake.FakeCapturePermissions
import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.assets.InstalledModels
import com.dralevo.aparte.core.assets.ModelDownloader
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.mac.MacAudioCatalog
import com.dralevo.aparte.core.audio.mac.MacProcessProbe
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.SystemNanoClock
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.secrets.KeySealer
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.secrets.mac.KeychainSecretStore
import com.dralevo.aparte.core.session.CaptureDevices
import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SherpaSpeechRuntime
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.SystemAudioProbe
import com.dralevo.aparte.core.session.SystemSettingsLauncher
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.session.mac.MacCaptureDevices
import com.dralevo.aparte.core.session.mac.MacCapturePermissions
import com.dralevo.aparte.core.session.mac.MacSystemSettings
import com.dralevo.aparte.core.stt.SystemSpeech
import com.dralevo.aparte.core.stt.mac.MacSystemSpeech
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Factory functions that build the macOS platform services, each resolving its
// dependencies from the Koin scope.
@Suppress("UNUSED_PARAMETER") // Koin hands every factory a params holder
private fun Scope.secretStore(fake: Boolean, directories: AppDirectories, params: ParametersHolder): SecretStore =
    if (fake) FakeMode.secrets(directories) else KeychainSecretStore()

@Suppress("UNUSED_PARAMETER")
private fun Scope.voiceProfiles(params: ParametersHolder): VoiceProfiles {
    // onSaved resolves Analytics from the scope on each save, not when the profiles are built.
    return VoiceProfiles(
        store = get(),
        sealer = KeySealer(secrets = get()),
        clock = get(),
        enabled = get<FeatureFlags>().observe(FeatureFlag.VOICE_RECOGNITION),
        onSaved = { get<Analytics>().track(AnalyticsEvent.VoiceSaved(it.change)) },
    )
}

@Suppress("UNUSED_PARAMETER")
private fun Scope.modelLocator(directories: AppDirectories, params: ParametersHolder): ModelLocator =
    ModelLocator.fromSystem(root = directories.models)

/**
 * This reads the same downloads directory that the installer writes into, so both agree on what is
 * installed.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.installedModels(params: ParametersHolder): InstalledModels =
    InstalledModels(downloads = get<ModelLocator>().downloads)

// Development builds discard no retired models.
@Suppress("UNUSED_PARAMETER")
private fun Scope.modelInstaller(dev: Boolean, params: ParametersHolder): ModelInstaller {
    // Retired assets outside the bundled set always pass the filter below and are always
    // discardable outside development builds.
    val locator: ModelLocator = get()
    // A retired asset from the bundled set is discarded only while the locator still bundles it.
    val discardable = SpeechModels.retired.filter { asset -> asset !in SpeechModels.bundled || locator.bundles(asset) }
    return ModelDownloader(
        directory = locator.downloads,
        installed = get(),
        scope = get<AppScope>().scope,
        discardRetired = if (dev) emptyList() else discardable,
        audit = get(),
    )
}

@Suppress("UNUSED_PARAMETER")
private fun Scope.systemSpeech(params: ParametersHolder): SystemSpeech =
    MacSystemSpeech()

/**
 * This takes the speech runtime, while the runtime reaches this choice only through its deferred
 * provide lambda, so building either one never needs the other to exist first.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.transcriptionChoice(params: ParametersHolder): TranscriptionChoice =
    TranscriptionChoice(
        preferences = get(),
        speech = get(),
        defaults = get(),
        scope = get<AppScope>().scope,
        ioDispatcher = Dispatchers.IO,
        installer = get(),
        runtime = get(),
    )

// The engine is read from the transcription choice each time the runtime asks for it.
@Suppress("UNUSED_PARAMETER")
private fun Scope.speechRuntime(params: ParametersHolder): SpeechRuntime =
    SherpaSpeechRuntime(
        locator = get(),
        scope = get<AppScope>().scope,
        ioDispatcher = Dispatchers.IO,
        provide = { get<TranscriptionChoice>().engine },
        system = get(),
        measurements = get(),
    )

@Suppress("UNUSED_PARAMETER")
private fun Scope.processProbe(params: ParametersHolder): ProcessProbe =
    MacProcessProbe()

/**
 * A non-null call swaps in fakes. Permissions switch on the same kind of argument, so a session is
 * wholly fake or wholly macOS only when both get the same value.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.captureDevices(fake: FakeCall?, params: ParametersHolder): CaptureDevices =
    if (fake != null) FakeCaptureDevices(call = fake) else MacCaptureDevices()

@Suppress("UNUSED_PARAMETER")
private fun Scope.capturePermissions(fake: FakeCall?, params: ParametersHolder): CapturePermissions =
    if (fake != null) FakeCapturePermissions() else MacCapturePermissions()

@Suppress("UNUSED_PARAMETER")
private fun Scope.audioCatalog(params: ParametersHolder): AudioCatalog =
    MacAudioCatalog()

@Suppress("UNUSED_PARAMETER")
private fun Scope.systemSettingsLauncher(params: ParametersHolder): SystemSettingsLauncher =
    MacSystemSettings()

/**
 * The probe uses whichever CaptureDevices the scope holds, so in fake mode it probes the fake
 * devices.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.systemAudioProbe(params: ParametersHolder): SystemAudioProbe =
    SystemAudioProbe(captureDevices = get())

/**
 * The monotonic clock is fixed to SystemNanoClock rather than resolved, so a clock bound in the
 * scope affects only wallClock. The VoiceProfiles instance itself serves as the speaker
 * identifier.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.recordingSession(params: ParametersHolder): RecordingSession =
    RecordingSession(
        scope = get<AppScope>().scope,
        devices = get(),
        permissions = get(),
        runtime = get(),
        repository = get(),
        dispatchers = get(),
        clock = SystemNanoClock,
        wallClock = get(),
        measurements = get(),
        identify = get<VoiceProfiles>(),
    )
