package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.StoredPrivateData
import com.dralevo.aparte.core.audit.SourceSweeper
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.secrets.EncryptedBackup
import com.dralevo.aparte.core.secrets.NoteLocks
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.audit.AuditSettingsPresenter
import com.dralevo.aparte.feature.audit.FolderMemoryBrowser
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.NoteMeetings
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.OngoingTranscriptPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.DataPresenter
import com.dralevo.aparte.feature.settings.InsightsPresenter
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.PrivacyPresenter
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.settings.VoiceProfilesPresenter
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Registers the desktop presenters and the services behind them as singletons.
internal fun presenterModule(
    directories: AppDirectories,
    protection: DataProtection,
): Module = module {
    // Koin creates each single lazily on first resolution and then reuses that instance for every
    // later get() of the same type and qualifier.
    single { AgentsPresenter(settings = get(), directories = directories) }
    single { InsightsPresenter(records = get()) }
    single { CustomizationsPresenter(settings = get(), directories = directories) }
    single {
        NotePresenter(
            repository = get(),
            modelProvider = get(),
            transcriptModelProvider = get(),
            catalogProvider = get(),
        )
    }
    // Note locks are encrypted with the shared DataProtection.
    single { NoteLocks(protection = protection) }
    single { NoteTemplatesPresenter(settings = get(), directories = directories) }
    // SecurityControl, NoteLocks and EncryptedBackup all take the DataProtection passed into this
    // module rather than one resolved from the container, so all three use that one instance.
    single { SecurityControl(protection = protection) }
    single { PinFormPresenter(security = get()) }
    single { EncryptedBackup(protection = protection, directories = directories) }
    single { BackupPresenter(backup = get()) }
    single { NotePinPresenter(locks = get(), security = get()) }
    single { StoredPrivateData(settings = get()) }
    single { PrivacyPresenter(settings = get()) }
    single { MemoryPresenter(memories = get(), directories = directories) }
    single {
        AssistantPresenter(
            textAssistant = get(),
            modelProvider = get(),
        )
    }
    // A second AssistantPresenter under the "transcript-window" qualifier gives the transcript
    // window its own instance. An unqualified get() still returns the main window's one, so the
    // two windows never share state.
    single<AssistantPresenter>(named("transcript-window")) {
        AssistantPresenter(
            textAssistant = get(),
            modelProvider = get(),
        )
    }
    single { SettingsPresenter(settings = get(), directoryPicker = get()) }
    single { SourceSweeper(audit = get()) }
    single { AuditWatcher(audit = get()) }
    // Audit (Settings → Audit): consent, coverage, and the read path.
    single { AuditSettingsPresenter(settingsRepo = get(), audit = get()) }
    single { AuditBrowser(audit = get()) }
    single { FolderMemoryBrowser(memories = get()) }
    single { AuditChatPresenter(indexer = get(), chat = get(), watcher = get()) }
    single { RecordingSettingsPresenter(settings = get(), modelManager = get()) }
    // Here protection is resolved from the container with get(), not taken from this module's
    // parameter.
    single { SpeechModelsPresenter(protection = get(), downloader = get()) }
    single { DataPresenter(directories = directories, protection = protection, deleter = get(), folderDeleter = get()) }
    single { VoiceProfilesPresenter(profiles = get()) }
    single { OnboardingPresenter(onboarding = get(), models = get(), companion = get(), audit = get(), githubReachability = get()) }
    single { PermissionsPresenter(permissions = get()) }
    single {
        RecorderPresenter(
            recorder = get(),
            library = get(),
            meetingEnhancer = get(),
        )
    }
    single { OngoingTranscriptPresenter(get()) }
    single { LibraryPresenter(library = get()) }
    // Meetings a note has been appended to.
    single { NoteMeetings(recordings = get(), appends = get()) }
    single { TranscriptEmbeds(recordings = get(), embedder = get()) }
    single { MeetingViewer(library = get(), enhancer = get(), sink = get()) }
    // Same split as AssistantPresenter. The transcript window resolves this one by qualifier, and
    // everything unqualified gets the MeetingViewer above.
    single<MeetingViewer>(named("transcript-window")) {
        MeetingViewer(library = get(), enhancer = get(), sink = get())
    }
    // The main window's NotesPresenter and MeetingInfoPresenter are read from the unqualified
    // MeetingViewer's properties. Resolving either one therefore creates that MeetingViewer first
    // if it does not exist yet.
    single<NotesPresenter> { get<MeetingViewer>().notes }
    single<MeetingInfoPresenter> { get<MeetingViewer>().info }
    // The transcript window has its own NotesPresenter + MeetingInfoPresenter, separate
    // from the main window's singletons.
    single<NotesPresenter>(named("transcript-window")) {
        // This presenter is built here directly, not read from the transcript-window
        // MeetingViewer. Its dependencies resolve without a qualifier, so they are the same
        // singletons the main window uses.
        NotesPresenter(
            recordings = get(),
            library = get(),
            nativeLlm = get(),
            bridge = get(),
            recorder = get(),
            modelProvider = get(),
            transcriptModelProvider = get(),
        )
    }
    single<MeetingInfoPresenter>(named("transcript-window")) {
        MeetingInfoPresenter(
            settingsRepo = get(),
            library = get(),
        )
    }
}
