package com.dralevo.aparte.app.desktop

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.ai.skills.LegacyAgents
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.session.LegacySpeakerData
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.TranscriptionPreferences
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.ChatFileRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import com.dralevo.aparte.core.storage.InterviewPlanRepository
import com.dralevo.aparte.core.storage.LocalData
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingReader
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.MeetingSearch
import com.dralevo.aparte.core.storage.MeetingWriter
import com.dralevo.aparte.core.storage.NoteChatRepository
import com.dralevo.aparte.core.storage.NoteIndexStore
import com.dralevo.aparte.core.storage.NoteRepository
import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.PrivateNumberScope
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.SpeakerStore
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.VoiceProfileStore
import com.dralevo.aparte.core.sync.SyncControl
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.notes.EverythingSearch
import com.dralevo.aparte.feature.notes.NoteAttachments
import com.dralevo.aparte.feature.notes.NoteIndexer
import java.util.UUID
import kotlin.time.Duration.Companion.minutes
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module

// Registers the storage services as single instances and binds some of
// them to further interfaces.
private fun storageModule(
    protection: DataProtection?,
    fake: Boolean,
    directories: AppDirectories,
): Module = module {
    // Null when there is no protection or its key has no file key, so page files and the sync
    // engine then get no seal fallback; otherwise both share this same value.
    val seal = protection?.key?.files
    // One driver per container; every store below that takes a driver shares it. The password,
    // salt and database files all live in the data directory.
    single<SqlDriver> {
        createServerDriver(
            keyed = protection,
            passwordFile = directories.dataDir.resolve("db.password"),
            salt = directories.dataDir.resolve("db.salt"),
            databaseFile = directories.dataDir.resolve("aparte.db"),
        )
    }
    // In fake mode ids come from random UUIDs rather than UuidV7::mint. The single instance also
    // answers requests for AuditLog, so both names share one queue.
    single<AuditQueue> {
        AuditQueue(
            queue = directories.dataDir.resolve("audit/pending"),
            shipped = directories.dataDir.resolve("audit/shipped"),
            protection = protection,
            addressFile = directories.dataDir.resolve("audit/address"),
            mint = if (fake) { { UUID.randomUUID().toString() } } else { UuidV7::mint },
        )
    } binds arrayOf(AuditLog::class)
    // The quarantine check is a method reference bound to the AuditQueue singleton, so resolving
    // this repository creates the queue first. The four extra bindings all return this same
    // instance.
    single<MeetingRepository> {
        MeetingRepository(
            driver = get(),
            isQuarantined = get<AuditQueue>()::isQuarantined,
        )
    } binds arrayOf(
        MeetingReader::class,
        MeetingWriter::class,
        SpeakerStore::class,
        MeetingSearch::class,
    )
    single<NoteRepository> { NoteRepository(get()) }
    // The assistant, connection, egress log and settings interfaces all resolve to this one store.
    single<SqlAssistantStore> {
        SqlAssistantStore(
            driver = get(),
        )
    } binds arrayOf(
        AssistantRepository::class,
        ConnectionRepository::class,
        EgressLog::class,
        SettingsStore::class,
    )
    single<LocalData> { LocalData(get()) }
    single<AgentRepository> { AgentRepository(get()) }
    single<LegacyAgents> { LegacyAgents(get()) }
    single<LegacySpeakerData> { LegacySpeakerData(get()) }
    single<VoiceProfileStore> { VoiceProfileStore(get()) }
    single<FolderMemoryRepository> { FolderMemoryRepository(get()) }
    single<InterviewPlanRepository> { InterviewPlanRepository(get()) }
    single<MeetingGroupRepository> { MeetingGroupRepository(get()) }
    single<DiskPageFiles> {
        DiskPageFiles(
            directory = directories.dataDir.resolve("files"),
            sealFallback = seal,
        )
    }
    single<PageRepository> { PageRepository(get()) }
    single<PrivateNumberScope> {
        PrivateNumberScope(
            driver = get(),
        )
    }
    single<NoteChatRepository> { NoteChatRepository(get()) }
    single<ChatFileRepository> { ChatFileRepository(get()) }
    single<NoteIndexStore> { NoteIndexStore(get()) }
    single<NoteIndexer> { NoteIndexer(driver = get(), index = get()) }
    single<EverythingSearch> {
        EverythingSearch(driver = get(), meetings = get(), index = get())
    }
    single<NoteAttachments> { NoteAttachments(get()) }
    single<PageImports> { PageImports(get()) }
    single<RecordingDefaults> { RecordingDefaults(get(), path = "recording.json") }
    // In fake mode the engine refreshes every minute instead of every five and is not bound to
    // SyncControl. Exactly one SyncControl definition exists in either mode, so its lookup never
    // finds two candidates.
    single<SyncEngine> {
        SyncEngine(
            stateFile = directories.dataDir.resolve("sync.bin"),
            protection = protection,
            sealFallback = seal,
            cache = directories.cacheDir.resolve("sync"),
            addressFile = directories.dataDir.resolve("sync.json"),
            endpointFile = directories.dataDir.resolve("sync-endpoint"),
            refreshEvery = if (fake) 1.minutes else 5.minutes,
        )
    } binds (if (fake) emptyArray() else arrayOf(SyncControl::class))
    // With a fake backend the sync control is registered on its own
    // instead of being bound to the engine.
    if (fake) single<SyncControl> {
        FakeSyncControl(
            state = get(),
            engine = get(),
            queue = get(),
        )
    }
    single<TranscriptionPreferences> { TranscriptionPreferences(get()) }
}
