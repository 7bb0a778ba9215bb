package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.core.assets.InstalledModels
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.session.CaptureDevices
import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.InterruptedRecovery
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.SystemAudioProbe
import com.dralevo.aparte.core.session.SystemSettingsLauncher
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.stt.SystemSpeech
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Every definition is a single, so each type resolves to one shared instance, built on first
 * request. The parameters in it only reach that first construction, and later calls with different
 * parameters get the cached instance.
 */
internal fun macPlatformModule(
    fake: Boolean,
    directories: AppDirectories,
    dev: Boolean,
    call: FakeCall,
): Module = module {
    // fake reaches only the secret store, and dev only the model installer, so switching either
    // flag leaves the other services as they are.
    single<SecretStore> { createSecretStore(fake, directories, this, it) }
    single<VoiceProfiles> { createVoiceProfiles(this, it) }
    single<ModelLocator> { createModelLocator(directories, this, it) }
    single<InstalledModels> { createInstalledModels(this, it) }
    single<ModelInstaller> { createModelInstaller(dev, this, it) }
    single<SystemSpeech> { createSystemSpeech(this, it) }
    single<TranscriptionChoice> { createTranscriptionChoice(this, it) }
    single<SpeechRuntime> { createSpeechRuntime(this, it) }
    single<ProcessProbe> { createProcessProbe(this, it) }
    // Capture devices and permissions receive the same call object, so they stay consistent with
    // each other.
    single<CaptureDevices> { createCaptureDevices(call, this, it) }
    single<CapturePermissions> { createCapturePermissions(call, this, it) }
    single<AudioCatalog> { createAudioCatalog(this, it) }
    single<SystemSettingsLauncher> { createSystemSettingsLauncher(this, it) }
    single<SystemAudioProbe> { createSystemAudioProbe(this, it) }
    // The recording session also serves as the recorder control and speaker corrections.
    single<RecordingSession> { createRecordingSession(this, it) }
        .binds(arrayOf(RecorderControl::class, SpeakerCorrections::class))
    single<InterruptedRecovery> { createInterruptedRecovery(this, it) }
    single<MeetingRetention> { createMeetingRetention(this, it) }
}
