package com.dralevo.aparte.app.desktop

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.app.desktop.fake.FakeSyncControl
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.TranscriptionPreferences
import com.dralevo.aparte.core.storage.ChatFileRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteIndexStore
import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.SqlChatFileRepository
import com.dralevo.aparte.core.storage.SqlNoteIndexStore
import com.dralevo.aparte.core.sync.CloudSync
import com.dralevo.aparte.core.sync.SealedCloudSync
import com.dralevo.aparte.core.sync.SyncControl
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.core.sync.SyncFolders
import com.dralevo.aparte.core.sync.mac.MacCloudSync
import com.dralevo.aparte.core.sync.mac.NativeSyncBridge
import com.dralevo.aparte.feature.notes.EverythingSearch
import com.dralevo.aparte.feature.notes.MarkdownImporter
import com.dralevo.aparte.feature.notes.NoteAttachments
import com.dralevo.aparte.feature.notes.NoteIndexer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import java.awt.EventQueue
import java.time.LocalDate

// Factory functions that build the storage-related services for the dependency
// container: chat files, note indexing and search, attachments, imports,
// recording defaults and sync.
private fun chatFileRepository(scope: Scope, params: ParametersHolder): ChatFileRepository {
    // The repository runs its queries on the database dispatcher, the same one used by the note
    // index store and sync engine.
    val driver = scope.get<SqlDriver>()
    return SqlChatFileRepository(
        driver = driver,
        dispatcher = scope.get<DispatcherProvider>().database,
    )
}

private fun noteIndexStore(scope: Scope, params: ParametersHolder): NoteIndexStore {
    val driver = scope.get<SqlDriver>()
    return SqlNoteIndexStore(
        driver = driver,
        dispatcher = scope.get<DispatcherProvider>().database,
    )
}

/**
 * NoteIndexer needs NoteAttachments, which is resolved here from the container.
 */
private fun noteIndexer(scope: Scope, params: ParametersHolder): NoteIndexer {
    val repository = scope.get<PageRepository>()
    val indexStore = scope.get<NoteIndexStore>()
    return NoteIndexer(
        repository = repository,
        store = indexStore,
        attachments = scope.get<NoteAttachments>(),
    )
}

private fun everythingSearch(scope: Scope, params: ParametersHolder): EverythingSearch {
    val meetingRepository = scope.get<MeetingRepository>()
    val pageRepository = scope.get<PageRepository>()
    val timeFormat = scope.get<TimeFormat>()
    val noteIndexStore = scope.get<NoteIndexStore>()
    return EverythingSearch(
        repository = meetingRepository,
        pages = pageRepository,
        timeFormat = timeFormat,
        notes = noteIndexStore,
        indexer = scope.get<NoteIndexer>(),
    )
}

private fun noteAttachments(scope: Scope, params: ParametersHolder): NoteAttachments {
    val repository = scope.get<PageRepository>()
    val files = scope.get<DiskPageFiles>()
    // Attachment work runs in the app-wide coroutine scope, so it can outlive the caller that
    // started it.
    return DesktopNoteAttachments(
        repository = repository,
        files = files,
        scope = scope.get<AppScope>().scope,
    )
}

private fun pageImports(scope: Scope, params: ParametersHolder): PageImports {
    val repository = scope.get<PageRepository>()
    val attachments = scope.get<NoteAttachments>()
    // The journal date is read on every call, using the system default time zone, in ISO
    // yyyy-MM-dd form. A new DiskMarkdownFiles is created each time this factory runs.
    return MarkdownImporter(
        pages = repository,
        attachments = attachments,
        files = DiskMarkdownFiles(),
        clock = scope.get<WallClock>(),
        analytics = scope.get<Analytics>(),
        currentJournalDate = { LocalDate.now().toString() },
    )
}

private fun recordingDefaults(scope: Scope, params: ParametersHolder): RecordingDefaults {
    return RecordingDefaults(scope.get<SettingsStore>())
}

private fun syncEngine(
    fake: Boolean,
    protection: DataProtection?,
    directories: AppDirectories,
    seal: SealedFiles,
    scope: Scope,
    params: ParametersHolder,
): SyncEngine {
    val driver = scope.get<SqlDriver>()
    val database = scope.get<DispatcherProvider>().database
    // No native library or an explicit fake means no transport; with data
    // protection on, payloads are sealed with the vault-held sync key.
    val backend: CloudSync? = if (!fake && NativeSyncBridge.available()) {
        // isUnlocked is passed as a function reference, so the vault state is checked on each use
        // rather than captured once. Payloads cannot be sealed while the vault is locked.
        if (protection != null) {
            SealedCloudSync(
                MacCloudSync(),
                DesktopSyncCrypto(),
                VaultSyncKeyStore(protection.vault, protection.key.bytes),
                protection.vault::isUnlocked,
            )
        } else {
            MacCloudSync()
        }
    } else {
        // A null backend still yields a working SyncEngine over the local driver; it just has no
        // remote to talk to.
        null
    }
    // UserMemory, Customizations and TemplateLibrary are looked up only when a pull merges or
    // completes, not when the engine is built. Each folder shares the same SealedFiles, so synced
    // files are read and written through one seal.
    return SyncEngine(
        driver = driver,
        dispatcher = database,
        backend = backend,
        settings = scope.get<SettingsStore>(),
        clock = scope.get<WallClock>(),
        folders = SyncFolders(
            skills = DiskFolder(directories.skills, seal),
            meetingTypes = DiskFolder(directories.meetingTypes, seal),
            memory = DiskFolder(directories.memory, seal),
            templates = DiskFolder(directories.noteTemplates, seal),
            notes = DiskSyncNotes(directories.notes, seal),
            mergeRemoteMemory = { newer, older -> scope.get<UserMemory>().merged(newer, older) },
            // The remote may have shipped newer skills/memory/templates.
            onPulled = {
                EventQueue.invokeLater {
                    // Reloads run on the AWT event dispatch thread, not on whatever thread
                    // finished the pull. They are queued together, so the UI sees all three
                    // refreshed in one event.
                    scope.get<Customizations>().reload()
                    scope.get<UserMemory>().reload()
                    scope.get<TemplateLibrary>().reload()
                }
            },
        ),
    )
}

private fun syncControl(scope: Scope, params: ParametersHolder): SyncControl {
    return FakeSyncControl(scope.get<WallClock>())
}

private fun transcriptionPreferences(scope: Scope, params: ParametersHolder): TranscriptionPreferences {
    return TranscriptionPreferences(scope.get<SettingsStore>())
}
