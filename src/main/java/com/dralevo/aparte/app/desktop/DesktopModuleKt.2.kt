package com.dralevo.aparte.app.desktop

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.ai.skills.LegacyAgents
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.AuditStore
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.session.LegacySpeakerData
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import com.dralevo.aparte.core.storage.InterviewPlanRepository
import com.dralevo.aparte.core.storage.LocalData
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteChatRepository
import com.dralevo.aparte.core.storage.NoteRepository
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.PrivateNumberScope
import com.dralevo.aparte.core.storage.SqlAgentRepository
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlFolderMemoryRepository
import com.dralevo.aparte.core.storage.SqlInterviewPlanRepository
import com.dralevo.aparte.core.storage.SqlLocalData
import com.dralevo.aparte.core.storage.SqlMeetingGroupRepository
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.SqlNoteChatRepository
import com.dralevo.aparte.core.storage.SqlNoteRepository
import com.dralevo.aparte.core.storage.SqlPageRepository
import com.dralevo.aparte.core.storage.SqlVoiceProfileStore
import com.dralevo.aparte.core.storage.StoredPrivateNumbers
import com.dralevo.aparte.core.storage.VoiceProfileStore
import org.koin.core.module.Module
import org.koin.dsl.module

internal fun storageModule(
    directories: AppDirectories,
    protection: DataProtection?,
    fake: Boolean,
    seal: SealedFiles,
): Module =
    module {
        // Opens the encrypted store when data protection is set up; falls back to a plain file driver.
        single<SqlDriver> {
            protection?.let {
                EncryptedDatabase.open(
                    directories.database.path,
                    it.key.bytes,
                )
            } ?: Drivers.file(directories.database.path)
        }
        single<AuditQueue> {
            val clock = get<WallClock>()
            AuditQueue(get<AppScope>().scope)
                .also { queue ->
                    val opened =
                        DesktopAudit.open(directories, protection?.key?.bytes, fake)
                    val store =
                        AuditStore(
                            db = opened.driver,
                            io = get<DispatcherProvider>().database,
                            clock = { clock.instant() },
                        )
                    // The store is started before the reset event is recorded, so that event is
                    // written to the store just opened.
                    queue.start(store)
                    if (opened.reset) {
                        queue.record(
                            AuditEvent(
                                category = AuditCategory.AUDIT,
                                action = "reset",
                                detail = "unreadable",
                            ),
                        )
                    }
                }
        }
        single<MeetingRepository> {
            SqlMeetingRepository(get(), get<DispatcherProvider>().database)
        }
        single<NoteRepository> { SqlNoteRepository(get(), get<DispatcherProvider>().database) }
        single {
            SqlAssistantStore(get(), get<DispatcherProvider>().database)
        }
        single<LocalData> { SqlLocalData(get(), get<DispatcherProvider>().database) }
        single<AgentRepository> {
            SqlAgentRepository(get(), get<DispatcherProvider>().database)
        }
        single {
            LegacyAgents(get(), get())
        }
        single {
            LegacySpeakerData(get(), get(), get())
        }
        single<VoiceProfileStore> {
            SqlVoiceProfileStore(
                get(),
                get<DispatcherProvider>().database,
            )
        }
        single<FolderMemoryRepository> {
            SqlFolderMemoryRepository(
                get(),
                get<DispatcherProvider>().database,
            )
        }
        single<InterviewPlanRepository> {
            SqlInterviewPlanRepository(
                get(),
                get<DispatcherProvider>().database,
            )
        }
        single<MeetingGroupRepository> {
            SqlMeetingGroupRepository(
                get(),
                get<DispatcherProvider>().database,
                files = get<DiskPageFiles>(),
            )
        }
        // One DiskPageFiles instance serves both meeting groups and pages; Koin builds it on first
        // get, so declaring it after its users is fine.
        single {
            DiskPageFiles(
                root = directories.notes,
                seal = seal,
            )
        }
        // Tells the review watcher, if one is registered, each time a page is reviewed.
        single<PageRepository> {
            // The container is captured here, but the watcher is looked up on every review rather
            // than at construction, so pages work when no ReviewWatcher is registered and pick one
            // up if it is registered later; getOrNull makes its absence a no-op.
            val koin = getKoin()
            ReviewedPages(
                inner = SqlPageRepository(get(), get<DispatcherProvider>().database, files = get<DiskPageFiles>()),
                onReviewed = {
                    koin.scopeRegistry.rootScope.getOrNull<ReviewWatcher>()?.noted()
                },
            )
        }
        single<PrivateNumberScope> {
            StoredPrivateNumbers(get(), get())
        }
        single<NoteChatRepository> {
            SqlNoteChatRepository(
                get(),
                get<DispatcherProvider>().database,
            )
        }
    }
