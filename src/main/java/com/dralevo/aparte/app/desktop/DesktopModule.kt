package com.dralevo.aparte.app.desktop

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.anthropic.AuditedAnthropicHttp
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.mac.AppleTextDetector
import com.dralevo.aparte.ai.skills.AppCommandRunner
import com.dralevo.aparte.ai.skills.AuditChat
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.ChatEdits
import com.dralevo.aparte.ai.skills.ChatFileKeeper
import com.dralevo.aparte.ai.skills.ContextNaming
import com.dralevo.aparte.ai.skills.CustomKind
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.ai.skills.FolderMemoryContext
import com.dralevo.aparte.ai.skills.FolderMemoryLearning
import com.dralevo.aparte.ai.skills.FolderMemoryWatcher
import com.dralevo.aparte.ai.skills.FolderSources
import com.dralevo.aparte.ai.skills.LegacyAgents
import com.dralevo.aparte.ai.skills.MeetingCommands
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.MeetingWrapUp
import com.dralevo.aparte.ai.skills.MemoryLearning
import com.dralevo.aparte.ai.skills.MemorySplit
import com.dralevo.aparte.ai.skills.PrivacyPreferences
import com.dralevo.aparte.ai.skills.PromptCatalog
import com.dralevo.aparte.ai.skills.RoutePolicy
import com.dralevo.aparte.ai.skills.SearchTerms
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.ai.skills.SpeakerNaming
import com.dralevo.aparte.ai.skills.StoredPrivateData
import com.dralevo.aparte.ai.skills.TemplateExamples
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.ai.skills.options
import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.app.desktop.fake.FakeCaptureDevices
import com.dralevo.aparte.app.desktop.fake.FakeCapturePermissions
import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.app.desktop.fake.FakeSyncControl
import com.dralevo.aparte.app.desktop.mac.IntelligenceNative
import com.dralevo.aparte.app.desktop.mac.MacNoteAudio
import com.dralevo.aparte.app.desktop.mac.MacNotePrinter
import com.dralevo.aparte.app.desktop.mac.MacTextEditor
import com.dralevo.aparte.app.desktop.mac.MacTouchId
import com.dralevo.aparte.core.accounts.AccountClients
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountRepository
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AccountTokens
import com.dralevo.aparte.core.accounts.AuthorizationBrowser
import com.dralevo.aparte.core.accounts.EgressAccountActivity
import com.dralevo.aparte.core.accounts.LoopbackAuthorization
import com.dralevo.aparte.core.accounts.OAuthClient
import com.dralevo.aparte.core.accounts.SqlAccountRepository
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.analytics.ConsentedAnalytics
import com.dralevo.aparte.core.analytics.LogAnalyticsSink
import com.dralevo.aparte.core.analytics.VoiceChange
import com.dralevo.aparte.core.assets.InstalledModels
import com.dralevo.aparte.core.assets.ModelDownloader
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.mac.MacAudioCatalog
import com.dralevo.aparte.core.audio.mac.MacProcessProbe
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.AuditStore
import com.dralevo.aparte.core.audit.SourceSweeper
import com.dralevo.aparte.core.calendar.CalendarStore
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.calendar.GoogleCalendarSource
import com.dralevo.aparte.core.calendar.GraphCalendarSource
import com.dralevo.aparte.core.calendar.SqlCalendarStore
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.SystemNanoClock
import com.dralevo.aparte.core.common.SystemTimeFormat
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.firebase.Firebase
import com.dralevo.aparte.core.firebase.FirebaseConfig
import com.dralevo.aparte.core.firebase.FirebaseInstallations
import com.dralevo.aparte.core.firebase.MeasurementProtocolSink
import com.dralevo.aparte.core.firebase.RemoteConfigSource
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.flags.RemoteFeatureFlags
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.secrets.EncryptedBackup
import com.dralevo.aparte.core.secrets.KeySealer
import com.dralevo.aparte.core.secrets.MemoryEncryptedBackup
import com.dralevo.aparte.core.secrets.MemoryNoteLocks
import com.dralevo.aparte.core.secrets.MemorySecurityControl
import com.dralevo.aparte.core.secrets.NoteLocks
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.secrets.mac.KeychainDeviceKeys
import com.dralevo.aparte.core.secrets.mac.KeychainSecretStore
import com.dralevo.aparte.core.secrets.mac.SecureEnclaveKeys
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.session.CaptureDevices
import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.InterruptedRecovery
import com.dralevo.aparte.core.session.LegacySpeakerData
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SherpaSpeechRuntime
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.SystemAudioProbe
import com.dralevo.aparte.core.session.SystemSettingsLauncher
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.TranscriptionPreferences
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.session.VoiceSave
import com.dralevo.aparte.core.session.endedMeetings
import com.dralevo.aparte.core.session.mac.MacCaptureDevices
import com.dralevo.aparte.core.session.mac.MacCapturePermissions
import com.dralevo.aparte.core.session.mac.MacSystemSettings
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.ChatFileRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.EncryptedDatabase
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
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.PrivateNumberScope
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.SpeakerStore
import com.dralevo.aparte.core.storage.SqlAgentRepository
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlChatFileRepository
import com.dralevo.aparte.core.storage.SqlFolderMemoryRepository
import com.dralevo.aparte.core.storage.SqlInterviewPlanRepository
import com.dralevo.aparte.core.storage.SqlLocalData
import com.dralevo.aparte.core.storage.SqlMeetingGroupRepository
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.SqlNoteChatRepository
import com.dralevo.aparte.core.storage.SqlNoteIndexStore
import com.dralevo.aparte.core.storage.SqlNoteRepository
import com.dralevo.aparte.core.storage.SqlPageRepository
import com.dralevo.aparte.core.storage.SqlVoiceProfileStore
import com.dralevo.aparte.core.storage.StoredPrivateNumbers
import com.dralevo.aparte.core.storage.VoiceProfileStore
import com.dralevo.aparte.core.stt.SystemSpeech
import com.dralevo.aparte.core.stt.mac.MacSystemSpeech
import com.dralevo.aparte.core.sync.CloudSync
import com.dralevo.aparte.core.sync.SealedCloudSync
import com.dralevo.aparte.core.sync.SyncControl
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.core.sync.SyncFolders
import com.dralevo.aparte.core.sync.mac.MacCloudSync
import com.dralevo.aparte.feature.agenda.AgendaPresenter
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.audit.AuditSettingsPresenter
import com.dralevo.aparte.feature.audit.FolderMemoryBrowser
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.ContextNamingWatcher
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.InsightWatcher
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.WrapUpWatcher
import com.dralevo.aparte.feature.notes.EverythingSearch
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.LibraryQueries
import com.dralevo.aparte.feature.notes.MarkdownImporter
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NoteAttachments
import com.dralevo.aparte.feature.notes.NoteImports
import com.dralevo.aparte.feature.notes.NoteIndexer
import com.dralevo.aparte.feature.notes.NoteMeetings
import com.dralevo.aparte.feature.notes.NoteMemoryWatcher
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.NoteTranscripts
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.OngoingTranscriptPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.AccountsPresenter
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.AssistEditor
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.DataPresenter
import com.dralevo.aparte.feature.settings.InsightsPresenter
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.PrivacyPresenter
import com.dralevo.aparte.feature.settings.ProviderSlot
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.settings.VoiceProfilesPresenter
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import io.ktor.client.HttpClient
import java.awt.Desktop
import java.awt.EventQueue
import java.io.File
import java.net.URI
import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.DayOfWeek
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The desktop Koin wiring: includes the app, storage, AI, platform, presenter, account,
 * subscription and beta modules.
 */
public fun desktopModule(
    directories: AppDirectories = AppDirectories.fromSystem(),
    // Taken from the `aparte.dev` system property unless passed in.
    dev: Boolean = System.getProperty("aparte.dev") == "true",
    // Its key's sealed files, if any, go to the AI module.
    protection: DataProtection? = null,
    fake: Boolean = false,
    call: FakeCall? = null,
): Module = module {
    // Null when there is no protection; the AI module then gets no sealed files.
    val vaultSeal: SealedFiles? = protection?.key?.files
    // Beta.on(dev, fake) is passed to both the subscription and beta modules, so the two see the
    // same beta flag for the same dev and fake values.
    includes(
        appModule(directories, dev, fake),
        storageModule(directories, protection, fake),
        aiModule(directories, vaultSeal),
        macPlatformModule(directories, dev, fake, call),
        presenterModule(directories, protection),
        accountsModule(),
        subscriptionModule(dev = dev, fakeData = fake, beta = Beta.on(dev, fake)),
        betaModule(Beta.on(dev, fake)),
    )
}

/** Beta surface — present only when [active]. */
public fun betaModule(active: Boolean): Module = module {
    // When inactive there is no BetaMode definition, so get<BetaMode>() fails at resolution and
    // only getOrNull() is safe to call.
    if (active) single { BetaMode() }
}

// ---- OAuth accounts ----------------------------------------------------------------------------

// Registers the account, calendar and agenda singletons in the root scope.
private fun accountsModule(): Module = module {
    single {
        AccountClients.of(
            googleId = "<google-client-id>",
            googleSecret = "<google-client-secret>",
            microsoftId = "<microsoft-client-id>",
        )
    }
    // The AuditLog and the secret store used for tokens must be defined in one of the included
    // modules, or resolution fails when these are first requested.
    single {
        OAuthClient(
            clients = get<AccountClients>(),
            audit = get<AuditLog>(),
        )
    }
    // The account tokens are kept in the secret store.
    single { AccountTokens(store = get<SecretStore>()) }
    // Bound as AccountRepository only, so SqlAccountRepository cannot be resolved by its concrete
    // type; queries run on the database dispatcher.
    single<AccountRepository> {
        SqlAccountRepository(
            driver = get<SqlDriver>(),
            dispatcher = get<DispatcherProvider>().database,
        )
    }
    single<AuthorizationBrowser> { authorizationBrowser(it) }
    single<CalendarStore> { calendarStore(it) }
    single { egressAccountActivity(it) }
    single { accountService(it) }
    single { calendarSync(it) }
    single { agendaPresenter(it) }
    single { calendarPresenter(it) }
    single { accountsPresenter(it) }
}

/** Hands desktop OAuth sign-in to a loopback listener. */
private fun Scope.authorizationBrowser(params: ParametersHolder): AuthorizationBrowser {
    // Resolved once when the authorization browser is built, so each sign-in reuses the same audit
    // log.
    val auditLog = get<AuditLog>()
    return LoopbackAuthorization(
        openUrl = { url -> openBrowserUrl(url) },
        onReturn = {
            // Raise the app window on the AWT thread once the browser hands control back.
            EventQueue.invokeLater {
                // Any failure to raise the window is swallowed here so that it cannot break
                // sign-in. Desktop.getDesktop() throws when the environment is headless or has no
                // desktop support, and that is caught here too.
                runCatching {
                    val desktop = Desktop.getDesktop()
                    // Not every platform supports APP_REQUEST_FOREGROUND, and calling
                    // requestForeground without it throws UnsupportedOperationException.
                    if (desktop.isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
                        // Passing true asks to bring all of this application's windows forward,
                        // not just one.
                        desktop.requestForeground(true)
                    }
                }
            }
        },
        audit = auditLog,
    )
}

/** The single desktop calendar store, backed by the local SqlDelight driver. */
private fun Scope.calendarStore(params: ParametersHolder): CalendarStore =
    SqlCalendarStore(driver = get(), dispatcher = get<DispatcherProvider>().database)

/** The one desktop activity sink shared by sign-in and calendar sync. */
private fun Scope.egressAccountActivity(params: ParametersHolder): EgressAccountActivity =
    EgressAccountActivity(get(), get(), get())

/** Desktop account sign-in and connection handling. */
private fun Scope.accountService(params: ParametersHolder): AccountService =
    AccountService(
        oauth = get(),
        browser = get(),
        tokens = get(),
        repository = get(),
        clock = get(),
        activity = get<EgressAccountActivity>(),
        forget = { uid -> get<CalendarStore>().removeAccount(uid) },
    )

/** Desktop calendar sync over the Google and Microsoft calendar sources. */
private fun Scope.calendarSync(params: ParametersHolder): CalendarSync {
    // Resolved once up front, so the failure callback reuses this instance instead of resolving
    // from the scope on every sync failure.
    val analytics = get<Analytics>()
    // Only providers keyed in sources have a calendar source here, namely Google and Microsoft.
    // Each failure is tracked under the provider's display name and failure label. Sync is gated
    // by the same CALENDAR flag as the agenda and calendar presenters.
    return CalendarSync(
        accounts = get(),
        repository = get(),
        store = get(),
        sources = mapOf(
            AccountProvider.GOOGLE to GoogleCalendarSource(audit = get()),
            AccountProvider.MICROSOFT to GraphCalendarSource(audit = get()),
        ),
        clock = get(),
        activity = get<EgressAccountActivity>(),
        onFailure = { provider, error ->
            analytics.track(
                AnalyticsEvent.CalendarSyncFailed(
                    AccountsPresenter.name(provider),
                    AccountsPresenter.failure(error),
                )
            )
        },
        enabled = get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
    )
}

/** Desktop agenda: the one local store, and the settings store. */
private fun Scope.agendaPresenter(params: ParametersHolder): AgendaPresenter =
    AgendaPresenter(
        store = get(),
        repository = get(),
        settings = get(),
        ui = get<AppScope>().ui,
        clock = get(),
        enabled = get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
    )

/** Desktop calendar screen: shares the agenda's store, plus sync status + browser. */
private fun Scope.calendarPresenter(params: ParametersHolder): CalendarPresenter =
    CalendarPresenter(
        store = get(),
        accounts = get(),
        settings = get(),
        scope = get<AppScope>().ui,
        clock = get(),
        status = get<CalendarSync>().status,
        open = { url -> openBrowserUrl(url) },
        firstDay = { DayOfWeek(WeekFields.of(Locale.getDefault()).firstDayOfWeek.value) },
        enabled = get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
    )

/** Desktop accounts settings screen, with copy-to-clipboard through the meeting export. */
private fun Scope.accountsPresenter(params: ParametersHolder): AccountsPresenter =
    AccountsPresenter(
        service = get(),
        repository = get(),
        sync = get(),
        scope = get<AppScope>().ui,
        clock = get(),
        analytics = get(),
        copy = { text -> get<MeetingExport>().copy(text) },
    )

// ---- App ---------------------------------------------------------------------------------------

private fun appModule(directories: AppDirectories, dev: Boolean, fake: Boolean): Module =
    module {
        // One app-lifetime scope shared by the singletons that launch work.
        single { AppScope() }

        // The decline callback looks up ConsentedAnalytics only when it runs, not while the
        // preferences are being built. The last argument is true only when a BetaMode is
        // registered in this container.
        single { AnalyticsPreferences(get(), onDeclined = { get<ConsentedAnalytics>().declined(it) },
            getOrNull<BetaMode>() != null) }
        // The build carries no Firebase project, so the config stays empty and nothing is sent.
        single<FirebaseConfig> { FirebaseConfig() }
        // Shared HTTP client for the Firebase calls: Analytics, Remote Config, Installations.
        single<HttpClient>(named("firebase-http")) { Firebase.http(audit = get()) }
        single<FirebaseInstallations> { FirebaseInstallations(get(), get(), get(named("firebase-http"))) }

        single<FeatureFlags> {
            DesktopFlags.featureFlags(DesktopFlags.channel()) {
                // A remote source exists only when the config enables flags and fake mode is off;
                // otherwise the source list is empty.
                val remote = get<FirebaseConfig>().takeIf { it.flags && !fake }?.let { config ->
                    RemoteConfigSource(config, get(), get(named("firebase-http")),
                        appVersion = "1.0.2",
                        platform = DesktopAnalytics.platform(System.getProperty("os.name").orEmpty()).id,
                        channel = DesktopFlags.channel().id,
                        language = { Language.current.tag }
                    )
                }
                val sources = listOfNotNull(remote)
                // In fake mode the overrides pass through FakeMode.flags before use.
                val overrides = if (fake) FakeMode.flags(DesktopFlags.overrides()) else DesktopFlags.overrides()
                // Fetched values are passed to Beta.remember only outside fake mode.
                RemoteFeatureFlags(get(), get<AppScope>().scope, sources, overrides,
                    channel = DesktopFlags.channel()
                ) { values -> if (!fake) Beta.remember(values) }
            }
        }

        // Google Analytics (GA4) over the Measurement Protocol, gated by the user's consent.
        // Dev builds also log events locally.
        single<ConsentedAnalytics> {
            val firebase = get<FirebaseConfig>()
            ConsentedAnalytics(get(), get<AppScope>().scope, buildList {
                if (dev) add(LogAnalyticsSink())
                // With NONE no Measurement Protocol sink is added, so outside dev the sink list is
                // empty.
                val delivery = DesktopAnalytics.delivery(firebase.analytics, dev, fake)
                if (delivery != AnalyticsDelivery.NONE) add(MeasurementProtocolSink(
                    firebase, get<AppScope>().scope, get(named("firebase-http")),
                    validate = delivery == AnalyticsDelivery.VALIDATE,
                    debugMode = delivery == AnalyticsDelivery.DEBUG,
                    log = { message -> if (dev) println(message) }
                ))
            }, context = { installId -> DesktopAnalytics.context(installId, dev) })
        } binds arrayOf(Analytics::class)

        // Domain analytics, on the app-lifetime scope.
        single<DomainAnalytics> {
            // Only the session state and the sync problem are passed on, not the whole snapshot or
            // status.
            DomainAnalytics(get<RecordingSession>().snapshot.map { it.state }, get<ModelInstaller>().state,
                get(), get(), get<AppScope>().scope, get<ConnectionRepository>().observeConnections(),
                get<SyncEngine>().status.map { DesktopAnalytics.syncError(it.problem) })
        }

        // Registry of the app's windows.
        single { AppWindows() }

        single<AppDirectories> { directories }
        single<TimeFormat> {
            // Language.current is read once, when this singleton is first created.
            if (fake) SystemTimeFormat(locale = FakeMode.locale(Language.current)) else SystemTimeFormat()
        }
        single<ChatCommands> { ChatCommands() } binds arrayOf(AppCommandRunner::class)
        single<MeetingExport> { DesktopExport() }
    }

// ---- Storage -----------------------------------------------------------------------------------

// Registers the storage services as single instances and binds some of
// them to further interfaces.
private fun storageModule(
    directories: AppDirectories,
    protection: DataProtection?,
    fake: Boolean,
): Module = module {
    // Null when there is no protection, so page files and the sync engine then get no seal;
    // otherwise both share this same value.
    val seal = protection?.key?.files
    // Opens the encrypted store when data protection is set up; falls back to a plain file driver.
    single<SqlDriver> {
        protection?.let {
            EncryptedDatabase.open(
                directories.database.path,
                it.key.bytes,
            )
        } ?: Drivers.file(directories.database.path)
    }
    // The single instance also answers requests for AuditLog, so both names share one queue.
    single<AuditQueue> {
        val clock = get<WallClock>()
        AuditQueue(get<AppScope>().scope)
            .also { queue ->
                val opened =
                    DesktopAudit.open(directories, protection?.key?.bytes, fake)
                val store =
                    AuditStore(
                        driver = opened.driver,
                        dispatcher = get<DispatcherProvider>().database,
                        now = { clock.epochMillis() },
                    )
                // The store is started before the reset event is recorded, so that event is
                // written to the store just opened.
                queue.start(store)
                if (opened.reset) {
                    queue.record(
                        AuditEvent(
                            category = AuditCategory.AUDIT,
                            action = DesktopAudit.ACTION_RESET,
                            summary = "unreadable",
                        ),
                    )
                }
            }
    } binds arrayOf(AuditLog::class)
    single<MeetingRepository> {
        SqlMeetingRepository(get(), get<DispatcherProvider>().database)
    } binds arrayOf(
        MeetingReader::class,
        MeetingWriter::class,
        SpeakerStore::class,
        MeetingSearch::class,
    )
    single<NoteRepository> { SqlNoteRepository(get(), get<DispatcherProvider>().database) }
    // The assistant, connection, egress log and settings interfaces all resolve to this one store.
    single {
        SqlAssistantStore(get(), get<DispatcherProvider>().database)
    } binds arrayOf(
        AssistantRepository::class,
        ConnectionRepository::class,
        EgressLog::class,
        SettingsStore::class,
    )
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
            pageFiles = get<DiskPageFiles>(),
        )
    }
    // One DiskPageFiles instance serves both meeting groups and pages; Koin builds it on first
    // get, so declaring it after its users is fine.
    single {
        DiskPageFiles(
            dir = directories.notes,
            seal = seal,
        )
    }
    // Tells the review watcher, if one is registered, each time a page is created.
    single<PageRepository> {
        // The container is captured here, but the watcher is looked up on every page rather
        // than at construction, so pages work when no ReviewWatcher is registered and pick one
        // up if it is registered later; getOrNull makes its absence a no-op.
        val koin = getKoin()
        ReviewedPages(
            pages = SqlPageRepository(get(), get<DispatcherProvider>().database, files = get<DiskPageFiles>()),
            created = {
                koin.getOrNull<ReviewWatcher>()?.noted()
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
    single<ChatFileRepository> { chatFileRepository(this, it) }
    single<NoteIndexStore> { noteIndexStore(this, it) }
    single { noteIndexer(this, it) }
    single { everythingSearch(this, it) }
    single<NoteAttachments> { noteAttachments(this, it) }
    single<PageImports> { pageImports(this, it) }
    single { recordingDefaults(this, it) }
    // In fake mode the engine has no transport and is not bound to SyncControl. Exactly one
    // SyncControl definition exists in either mode, so its lookup never finds two candidates.
    single { syncEngine(fake, protection, directories, seal, this, it) } binds
        (if (fake) emptyArray() else arrayOf(SyncControl::class))
    // With a fake backend the sync control is registered on its own
    // instead of being bound to the engine.
    if (fake) single<SyncControl> { syncControl(this, it) }
    single { transcriptionPreferences(this, it) }
}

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
        pages = repository,
        index = indexStore,
        attachments = scope.get<NoteAttachments>(),
    )
}

private fun everythingSearch(scope: Scope, params: ParametersHolder): EverythingSearch {
    val meetingRepository = scope.get<MeetingRepository>()
    val pageRepository = scope.get<PageRepository>()
    val timeFormat = scope.get<TimeFormat>()
    val noteIndexStore = scope.get<NoteIndexStore>()
    return EverythingSearch(
        meetings = meetingRepository,
        pages = pageRepository,
        format = timeFormat,
        index = noteIndexStore,
        indexer = scope.get<NoteIndexer>(),
    )
}

private fun noteAttachments(scope: Scope, params: ParametersHolder): NoteAttachments {
    val repository = scope.get<PageRepository>()
    val files = scope.get<DiskPageFiles>()
    // Attachment work runs in the app-wide coroutine scope, so it can outlive the caller that
    // started it.
    return DesktopNoteAttachments(
        pages = repository,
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
    seal: SealedFiles?,
    scope: Scope,
    params: ParametersHolder,
): SyncEngine {
    val driver = scope.get<SqlDriver>()
    val database = scope.get<DispatcherProvider>().database
    // No native library or an explicit fake means no transport; with data
    // protection on, payloads are sealed with the vault-held sync key.
    val backend: CloudSync? = if (!fake && NativeLibrary.available) {
        // hasPin is passed as a function reference, so the vault state is checked on each use
        // rather than captured once. Payloads cannot be sealed while the vault is locked.
        if (protection != null) {
            SealedCloudSync(
                MacCloudSync(),
                DesktopSyncCrypto(),
                VaultSyncKeyStore(protection.vault, protection.key.bytes),
                protection.vault::hasPin,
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
        cloud = backend,
        settings = scope.get<SettingsStore>(),
        clock = scope.get<WallClock>(),
        folders = SyncFolders(
            skills = DiskFolder(directories.skills, seal),
            types = DiskFolder(directories.meetingTypes, seal),
            memory = DiskFolder(directories.memory, seal),
            templates = DiskFolder(directories.noteTemplates, seal),
            notes = DiskSyncNotes(directories.notes, seal),
            memoryMerged = { newer, older -> scope.get<UserMemory>().merged(newer, older) },
            // The remote may have shipped newer skills/memory/templates.
            changed = {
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

// ---- AI ----------------------------------------------------------------------------------------

// Registers the AI services as singletons with the dependency container.
private fun aiModule(directories: AppDirectories, seal: SealedFiles?): Module = module {
    single<OnDeviceAi> { provideOnDeviceAi(this) }
    single<Map<ProviderKind, LlmProvider>> { provideWritableProviders(this) }
    single<PrivacyPreferences> { providePrivacyPreferences(this) }
    single<AppleTextDetector> { provideAppleTextDetector(this) }
    single<EgressGuard> { provideEgressGuard(this) }
    single<Customizations> { provideCustomizations(directories, seal) }
    single<SkillSource> { provideSkillSource(this) }
    single<FileReader> { provideFileReader() }
    single<LocalFiles> { provideLocalFiles() }
    single<ChatFileKeeper> { provideChatFileKeeper(this) }
    single<MeetingTypeSource> { provideMeetingTypeSource(this) }
    single<SkillEngine> { provideSkillEngine(this) }
    single<FolderMemoryContext> { provideFolderMemoryContext(this) }
    single {
        FolderSources(get(), get(), get(), get(), get())
    }
    single {
        // The flag is read each time the lambda runs, so turning FOLDER_MEMORY on or off takes
        // effect without rebuilding this single.
        FolderMemoryLearning(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            { get<FeatureFlags>().enabled(FeatureFlag.FOLDER_MEMORY) },
            get(),
            get(),
            MemorySplit(get(), get(), get(), get(), get(), get(), get()),
        )
    }
    // Relearns folder memory whenever meetings, pages or groups change.
    single {
        val meetings = get<MeetingRepository>()
        // Only whether a recording is running is passed on, so other changes to the session
        // snapshot reach the watcher as repeated true or false values.
        FolderMemoryWatcher(
            get<FolderMemoryLearning>(),
            listOf(
                meetings.observeMeetings(),
                get<PageRepository>().observe(),
                get<MeetingGroupRepository>().observeGroups(),
            ),
            get<RecordingSession>().snapshot.map { !it.state.active },
            get<AppScope>().scope,
        )
    }
    // The user's memory lives in its own sealed folder.
    single {
        UserMemory(DiskFolder(directories.memory, seal), get(), get())
    }
    single {
        // Memory is fetched through a lambda on every call, so each prompt sees what UserMemory
        // holds at that moment.
        DocAssist(
            get(),
            get(),
            get(),
            { get<UserMemory>().forPrompt() },
            get(),
            get(),
            { source: String -> get<FolderMemoryContext>().forSource(source) },
            get(),
        )
    }
    single {
        EverythingAsk(
            get(),
            get(),
            get(),
            { get<UserMemory>().forPrompt() },
            get(),
            get(),
            { get<FolderMemoryContext>().map() },
            get(),
        )
    }
    single {
        // The learner is resolved once here and captured by the callback.
        val learning = get<MemoryLearning>()
        NoteMemoryWatcher(get<AppScope>().scope) { noteId, text -> learning.noted(noteId, text) }
    }
    single<TemplateLibrary> { desktopTemplateFolder(directories, seal) }
    single<TemplateExamples> { templateExamples() }
    single<NoteAssistant> { noteAssistant() }
    single<GeneralChat> { createGeneralChat(this, it) }
    single<MemoryLearning> { createMemoryLearning(this, it) }
    single<MemoryWatcher> { memoryWatcher(this, it) }
    single<InsightRunner> { insightRunner(this, it) }
    single<MeetingWrapUp> { meetingWrapUp(this, it) }
    single<WrapUpWatcher> { wrapUpWatcher(this, it) }
    single<ContextNaming> { contextNaming(this, it) }
    single<ContextNamingWatcher> { contextNamingWatcher(this, it) }
    single<SpeakerNaming> { speakerNaming(this, it) }
    single<SentenceFix> { createSentenceFix() }
    single<NamingWatcher> { createNamingWatcher() }
    single<InsightWatcher> { createInsightWatcher() }
    single<AutoRouter> { createAutoRouter() }
    single<MeetingCommands> { createMeetingCommands() }
    single<AutoAgents> { createAutoAgents() }
}

// Koin factory functions for the desktop app's AI, privacy, skill, file and folder-memory services.
internal fun provideOnDeviceAi(scope: Scope): OnDeviceAi = OnDeviceAi.detect { IntelligenceNative.model() }

/**
 * Maps each provider kind to its provider. Apple Intelligence has an entry only when the on-device
 * AI reports a provider; otherwise it has no key at all.
 */
internal fun provideWritableProviders(scope: Scope): Map<ProviderKind, LlmProvider> {
    val access = scope.get<WriteAccess>()
    val audit = scope.get<AuditLog>()
    val real = mapOf(
        // The `aparte.anthropic.url` system property, when set, stands for Anthropic's endpoint.
        ProviderKind.ANTHROPIC to AuditedAnthropicHttp.provider(scope.get(), audit, System.getProperty("aparte.anthropic.url")),
        ProviderKind.OPENAI_COMPATIBLE to OpenAiCompatibleProvider(scope.get(), audit = audit),
    ) + listOfNotNull(scope.get<OnDeviceAi>().provider?.let { ProviderKind.APPLE_INTELLIGENCE to it })
    // Every provider, the on-device one included, is wrapped with the same writable value from
    // WriteAccess.
    return real.mapValues { (_, provider) -> WritableProvider(provider, access.writable) }
}

internal fun providePrivacyPreferences(scope: Scope): PrivacyPreferences = PrivacyPreferences(scope.get())

/**
 * The provider is looked up through the scope inside the lambda, each time the detector invokes
 * it, not when the detector is built.
 */
internal fun provideAppleTextDetector(scope: Scope): AppleTextDetector =
    AppleTextDetector { scope.get<PrivacyPreferences>().hideNames() }

/**
 * The guard checks outgoing text against the privacy preferences; Apple text detection joins it only where the
 * detector is available.
 */
internal fun provideEgressGuard(scope: Scope): EgressGuard {
    val terms = scope.get<PrivacyPreferences>()
    val detector = scope.get<AppleTextDetector>()
    // Availability is checked once, when the guard is built. If it is false, the list is empty and
    // only the preferences apply.
    return EgressGuard(terms, listOfNotNull(detector.takeIf { it.available }))
}

/**
 * Skills and meeting types live in separate folders but share one SealedFiles.
 */
internal fun provideCustomizations(directories: AppDirectories, seal: SealedFiles?): Customizations = Customizations(
    skillFolder = DiskFolder(directories.skills, seal),
    typeFolder = DiskFolder(directories.meetingTypes, seal),
)

internal fun provideSkillSource(scope: Scope): SkillSource = scope.get<Customizations>().skills

internal fun provideFileReader(): FileReader = DesktopLocalFiles.reader()

internal fun provideLocalFiles(): LocalFiles = DesktopLocalFiles()

internal fun provideChatFileKeeper(scope: Scope): ChatFileKeeper =
    ChatFileKeeper(scope.get(), scope.get<WallClock>())

internal fun provideMeetingTypeSource(scope: Scope): MeetingTypeSource = scope.get<Customizations>().types

/**
 * The last three arguments are lambdas, so their dependencies are resolved whenever the engine
 * calls them, not at construction.
 */
internal fun provideSkillEngine(scope: Scope): SkillEngine = SkillEngine(
    meetings = scope.get(),
    assistant = scope.get(),
    egress = scope.get(),
    providers = scope.get(),
    clock = scope.get<WallClock>(),
    format = scope.get(),
    measurements = scope.get(),
    skills = scope.get(),
    types = scope.get(),
    plans = scope.get(),
    analytics = scope.get(),
    memory = { scope.get<UserMemory>().forPrompt() },
    work = Dispatchers.Default,
    guard = scope.get(),
    audit = scope.get(),
    files = scope.get(),
    folderMemory = { meetingId -> scope.get<FolderMemoryContext>().forMeeting(meetingId) },
    privateNumbers = { meetingId -> scope.get<PrivateNumberScope>().meeting(meetingId) },
)

internal fun provideFolderMemoryContext(scope: Scope): FolderMemoryContext {
    // These are resolved once here. active reads their current state on every call.
    val flags = scope.get<FeatureFlags>()
    val memory = scope.get<UserMemory>()
    return FolderMemoryContext(
        store = scope.get(),
        groups = scope.get(),
        meetings = scope.get(),
        pages = scope.get(),
        // On only while the flag is set and the user memory is both loaded and enabled.
        active = {
            flags.enabled(FeatureFlag.FOLDER_MEMORY) &&
                memory.state.value.let { it.loaded && it.enabled }
        },
    )
}

// Note-template library backed by the sealed template folder on disk.
private fun desktopTemplateFolder(directories: AppDirectories, seal: SealedFiles?): TemplateLibrary =
    TemplateLibrary(DiskFolder(directories.noteTemplates, seal))

/**
 * Both collaborators are resolved from the same Koin scope, so the examples read the templates and
 * settings registered there rather than fresh copies.
 */
private fun Scope.templateExamples(): TemplateExamples =
    TemplateExamples(get<TemplateLibrary>(), get<SettingsStore>())

/**
 * Arguments are positional and must follow the NoteAssistant constructor order. NoteTranscripts,
 * ChatEdits and SearchTerms are built here rather than fetched, so each call creates new instances
 * of them. Background work gets Dispatchers.Default, while UI work uses the app scope's
 * ui member. The ended-meetings source takes only each snapshot's state.
 */
private fun Scope.noteAssistant(): NoteAssistant =
    NoteAssistant(
        get<NotePresenter>(),
        get<DocAssist>(),
        get<EverythingAsk>(),
        get<EverythingSearch>(),
        get<ConnectionRepository>(),
        get<SettingsStore>(),
        get<WallClock>(),
        get<TimeFormat>(),
        get<AppScope>().ui,
        get<NoteAttachments>(),
        get<TemplateLibrary>(),
        // The app command runner is the registered ChatCommands instance.
        get<ChatCommands>(),
        NoteTranscripts(get<MeetingRepository>()),
        ChatEdits(
            get<DocAssist>(),
            get<UserMemory>(),
            get<Customizations>(),
            get<AgentRepository>(),
            get<TemplateLibrary>(),
            get<WallClock>(),
        ),
        get<NoteChatRepository>(),
        SearchTerms(
            get<EgressLog>(),
            get(),
            get<WallClock>(),
            get<EgressGuard>(),
            get<AuditLog>(),
        ),
        Dispatchers.Default,
        get<FileReader>(),
        get<ChatFileKeeper>(),
        get<WriteAccess>(),
        // Meetings that finished, derived from the recording session's snapshots.
        get<RecordingSession>().snapshot.map { it.state }.endedMeetings(),
        get<PrivateNumberScope>(),
        get<Analytics>(),
    )

// ── Koin singleton factories: each reads its dependencies from the Koin scope ──
private fun createGeneralChat(koinScope: Scope, holder: ParametersHolder): GeneralChat =
    GeneralChat(
        everything = koinScope.get(),
        search = koinScope.get(),
        connections = koinScope.get(),
        settings = koinScope.get(),
        wallClock = koinScope.get(),
        format = koinScope.get(),
        scope = koinScope.get<AppScope>().ui,
        commands = koinScope.get<ChatCommands>(),
        edits = ChatEdits(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get()),
        terms = SearchTerms(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get()),
        files = koinScope.get(),
        reader = koinScope.get(),
        queries = LibraryQueries(
            meetings = koinScope.get(), pages = koinScope.get(),
            groups = koinScope.get(), results = koinScope.get(),
            search = koinScope.get(), format = koinScope.get(),
            // Meeting type id -> display name, read fresh on each call
            types = {
                koinScope.get<MeetingTypeSource>().types().associate { it.id to it.name }
            },
            folderMemories = { path -> koinScope.get<FolderMemoryContext>().memoryOf(path)?.let { (prefix, m) -> prefix to m.text } },
        ),
        memory = { koinScope.get<UserMemory>().state.value.enabled },
        notes = { title, markdown ->
            koinScope.get<PageRepository>()
                .create(title, PageKind.PLAIN, null, markdown, koinScope.get<WallClock>().epochMillis())
                ?.id ?: 0L
        },
        access = koinScope.get(),
        privacy = koinScope.get(),
        analytics = koinScope.get()
    )

/**
 * Builds MemoryLearning with every dependency resolved from the Koin scope once, at construction,
 * so later changes to those definitions do not reach an existing instance. This differs from
 * GeneralChat's lambdas, which read memory state and type names on each call. If any
 * inferred type has no definition in the scope, Koin's get throws and no instance is created.
 */
private fun createMemoryLearning(koinScope: Scope, holder: ParametersHolder): MemoryLearning =
    MemoryLearning(
        memory = koinScope.get(),
        meetings = koinScope.get(),
        assistant = koinScope.get(),
        connections = koinScope.get(),
        settings = koinScope.get(),
        egress = koinScope.get(),
        providers = koinScope.get(),
        clock = koinScope.get(),
        format = koinScope.get(),
        types = koinScope.get(),
        groupName = { id -> koinScope.get<MeetingGroupRepository>().groups().firstOrNull { group -> group.id == id }?.name },
        pages = koinScope.get(),
        guard = koinScope.get(),
        audit = koinScope.get(),
        folderMemory = { id -> folderMemorySummary(koinScope, id) },
    )

/** A folder's learned summary, only while folder memory is active. */
private suspend fun folderMemorySummary(scope: Scope, id: Long): String? {
    val summary = scope.get<FolderMemoryRepository>().memory(id)?.summary?.takeIf(String::isNotBlank)
        ?: return null
    if (!scope.get<FolderMemoryLearning>().active()) return null
    return summary
}

// Koin factory functions that build the AI skill engines, meeting watchers and naming helpers.

// This function wires the watch that feeds MemoryLearning from the mapped session snapshot flow,
// together with the user memory's conflicts flow.
private fun memoryWatcher(
    koinScope: Scope,
    params: ParametersHolder,
) = MemoryWatcher(
    states = koinScope.get<RecordingSession>().snapshot.map { it.state },
    learning = koinScope.get<MemoryLearning>(),
    scope = koinScope.get<AppScope>().scope,
    conflicts = koinScope.get<UserMemory>().conflicts,
)

// This function wires the engine that produces in-meeting insights from the skill engine,
// the assistant and connection repositories, the settings and the skill source.
private fun insightRunner(
    koinScope: Scope,
    params: ParametersHolder,
) = InsightRunner(
    engine = koinScope.get(),
    assistant = koinScope.get(),
    connections = koinScope.get(),
    settings = koinScope.get(),
    scope = koinScope.get<AppScope>().scope,
    skills = koinScope.get<SkillSource>(),
)

// This function wires the agent that turns a saved transcript into a structured wrap-up.
private fun meetingWrapUp(
    koinScope: Scope,
    params: ParametersHolder,
) = MeetingWrapUp(
    engine = koinScope.get(),
    meetings = koinScope.get(),
    assistant = koinScope.get(),
    connections = koinScope.get(),
    settings = koinScope.get(),
    skills = koinScope.get<SkillSource>(),
)

// This function wires the watch that generates wrap-ups.
// It feeds MeetingWrapUp from the mapped session snapshot flow.
private fun wrapUpWatcher(
    koinScope: Scope,
    params: ParametersHolder,
) = WrapUpWatcher(
    states = koinScope.get<RecordingSession>().snapshot.map { it.state },
    wrapUp = koinScope.get<MeetingWrapUp>(),
    scope = koinScope.get<AppScope>().scope,
)

// This function wires the engine that suggests a context name for a meeting.
// It bundles the repositories, settings and clocks it needs into a ContextNaming instance.
private fun contextNaming(
    koinScope: Scope,
    params: ParametersHolder,
) = ContextNaming(
    meetings = koinScope.get(),
    connections = koinScope.get(),
    settings = koinScope.get(),
    egress = koinScope.get(),
    providers = koinScope.get(),
    clock = koinScope.get(),
    format = koinScope.get(),
    guard = koinScope.get(),
    audit = koinScope.get(),
)

// This function wires the watch that suggests context names.
// It derives a snapshot flow from the live session state and hands it to the namer.
private fun contextNamingWatcher(
    koinScope: Scope,
    params: ParametersHolder,
) = ContextNamingWatcher(
    states = koinScope.get<RecordingSession>().snapshot.map { it.state },
    naming = koinScope.get<ContextNaming>(),
    scope = koinScope.get<AppScope>().scope,
)

// This function wires the agent that proposes names for speakers in a meeting.
// It assembles the repositories, settings and the user-memory prompt block for the naming agent.
private fun speakerNaming(
    koinScope: Scope,
    params: ParametersHolder,
) = SpeakerNaming(
    meetings = koinScope.get(),
    connections = koinScope.get(),
    settings = koinScope.get(),
    egress = koinScope.get(),
    providers = koinScope.get(),
    clock = koinScope.get(),
    format = koinScope.get(),
    memory = { koinScope.get<UserMemory>().forPrompt() },
    guard = koinScope.get(),
    audit = koinScope.get(),
)

// Koin factories for the AI services registered in aiModule.

private fun Scope.createSentenceFix(): SentenceFix =
    SentenceFix(
        meetings = get(),
        connections = get(),
        settings = get(),
        egress = get(),
        providers = get(),
        clock = get(),
        format = get(),
        types = get(),
        memory = { get<UserMemory>().forPrompt() },
        guard = get(),
        audit = get(),
    )

/**
 * Each snapshot emission is reduced to its state. map does not drop repeats, so an unchanged
 * state is emitted again, and the mapping runs only while something collects the flow.
 */
private fun Scope.createNamingWatcher(): NamingWatcher =
    NamingWatcher(
        states = get<RecordingSession>().snapshot.map { it.state },
        naming = get(),
        meetings = get(),
        scope = get<AppScope>().scope,
    )

/**
 * Same state projection as NamingWatcher, built as a separate flow for this watcher.
 */
private fun Scope.createInsightWatcher(): InsightWatcher =
    InsightWatcher(
        states = get<RecordingSession>().snapshot.map { it.state },
        meetings = get(),
        settings = get(),
        runner = get(),
        clock = get(),
        scope = get<AppScope>().scope,
    )

private fun Scope.createAutoRouter(): AutoRouter =
    AutoRouter(
        meetings = get(),
        egress = get(),
        providers = get(),
        clock = get(),
        format = get(),
        guard = get(),
        audit = get(),
    )

/**
 * The app command runner is the registered ChatCommands instance.
 */
private fun Scope.createMeetingCommands(): MeetingCommands =
    MeetingCommands(
        assistant = get(),
        meetings = get(),
        egress = get(),
        providers = get(),
        runner = get<ChatCommands>(),
        clock = get(),
        format = get(),
        guard = get(),
        files = get(),
        audit = get(),
        analytics = get(),
    )

/**
 * Unlike the watchers, this receives the whole snapshot. RoutePolicy is constructed here rather
 * than resolved, so each creation gets a new instance.
 */
private fun Scope.createAutoAgents(): AutoAgents =
    AutoAgents(
        snapshots = get<RecordingSession>().snapshot,
        agents = get(),
        connections = get(),
        settings = get(),
        router = get(),
        engine = get(),
        policy = RoutePolicy(get()),
        scope = get<AppScope>().scope,
    )

// ---- macOS platform ----------------------------------------------------------------------------

/** The system property naming the folder of WAV files that capture replays without the macOS library. */
const val CAPTURE_DIR_PROPERTY = "aparte.capture.dir"

/**
 * Every definition is a single, so each type resolves to one shared instance, built on first
 * request. The parameters in it only reach that first construction, and later calls with different
 * parameters get the cached instance.
 */
private fun macPlatformModule(
    directories: AppDirectories,
    dev: Boolean,
    fake: Boolean,
    call: FakeCall?,
): Module = module {
    // Without the macOS library there is no capture: the call in the folder that
    // -Daparte.capture.dir names is replayed instead.
    val played = call ?: System.getProperty(CAPTURE_DIR_PROPERTY)
        ?.takeIf { !NativeLibrary.available }?.let { FakeCall.load(File(it)) }
    // fake reaches only the secret store, and dev only the model installer, so switching either
    // flag leaves the other services as they are.
    single<SecretStore> { secretStore(fake, directories, it) }
    single<VoiceProfiles> { voiceProfiles(it) }
    single<ModelLocator> { modelLocator(directories, it) }
    single<InstalledModels> { installedModels(it) }
    single<ModelInstaller> { modelInstaller(dev, it) }
    single<SystemSpeech> { systemSpeech(it) }
    single<TranscriptionChoice> { transcriptionChoice(it) }
    single<SpeechRuntime> { speechRuntime(it) }
    single<ProcessProbe> { processProbe(it) }
    // Capture devices and permissions receive the same call object, so they stay consistent with
    // each other.
    single<CaptureDevices> { captureDevices(played, it) }
    single<CapturePermissions> { capturePermissions(played, it) }
    single<AudioCatalog> { audioCatalog(it) }
    single<SystemSettingsLauncher> { systemSettingsLauncher(it) }
    single<SystemAudioProbe> { systemAudioProbe(it) }
    // The recording session also serves as the recorder control and speaker corrections.
    single<RecordingSession> { recordingSession(it) }
        .binds(arrayOf(RecorderControl::class, SpeakerCorrections::class))
    single<InterruptedRecovery> { interruptedRecovery(this, it) }
    single<MeetingRetention> { meetingRetention(this, it) }
}

// Factory functions that build the macOS platform services, each resolving its
// dependencies from the Koin scope.
@Suppress("UNUSED_PARAMETER") // Koin hands every factory a params holder
private fun Scope.secretStore(fake: Boolean, directories: AppDirectories, params: ParametersHolder): SecretStore =
    // Without the macOS library there is no Keychain, so provider keys stay in the data folder's
    // own secret store.
    if (fake || !NativeLibrary.available) FakeMode.secrets(directories) else KeychainSecretStore()

@Suppress("UNUSED_PARAMETER")
private fun Scope.voiceProfiles(params: ParametersHolder): VoiceProfiles {
    // onSaved resolves Analytics from the scope on each save, not when the profiles are built.
    return VoiceProfiles(
        store = get(),
        sealer = KeySealer(store = get()),
        clock = get(),
        availability = get<FeatureFlags>().observe(FeatureFlag.VOICE_RECOGNITION),
        onSaved = { get<Analytics>().track(AnalyticsEvent.VoiceSaved(it.change)) },
    )
}

@Suppress("UNUSED_PARAMETER")
private fun Scope.modelLocator(directories: AppDirectories, params: ParametersHolder): ModelLocator =
    ModelLocator.fromSystem(default = directories.models)

/**
 * This reads the same locator that the installer writes into, so both agree on what is
 * installed.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.installedModels(params: ParametersHolder): InstalledModels =
    InstalledModels(locator = get<ModelLocator>().downloads)

// Development builds discard no retired models.
@Suppress("UNUSED_PARAMETER")
private fun Scope.modelInstaller(dev: Boolean, params: ParametersHolder): ModelInstaller {
    // Retired assets outside the bundled set always pass the filter below and are always
    // discardable outside development builds.
    val locator: ModelLocator = get()
    // A retired asset from the bundled set is discarded only while the locator still bundles it.
    val discardable = SpeechModels.retired.filter { asset -> asset !in SpeechModels.bundled || locator.bundles(asset) }
    return ModelDownloader(
        locator = locator.downloads,
        installed = get(),
        scope = get<AppScope>().scope,
        retired = if (dev) emptyList() else discardable,
        audit = get(),
    )
}

@Suppress("UNUSED_PARAMETER")
private fun Scope.systemSpeech(params: ParametersHolder): SystemSpeech =
    MacSystemSpeech()

/**
 * This takes the speech runtime, while the runtime reaches this choice only through its deferred
 * engineKind lambda, so building either one never needs the other to exist first.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.transcriptionChoice(params: ParametersHolder): TranscriptionChoice =
    TranscriptionChoice(
        preferences = get(),
        system = get(),
        defaults = get(),
        scope = get<AppScope>().scope,
        io = Dispatchers.IO,
        installer = get(),
        runtime = get(),
    )

// The engine is read from the transcription choice each time the runtime asks for it.
@Suppress("UNUSED_PARAMETER")
private fun Scope.speechRuntime(params: ParametersHolder): SpeechRuntime =
    SherpaSpeechRuntime(
        locator = get(),
        scope = get<AppScope>().scope,
        dispatcher = Dispatchers.IO,
        engineKind = { get<TranscriptionChoice>().engine },
        systemSpeech = get(),
        measurements = get(),
    )

@Suppress("UNUSED_PARAMETER")
private fun Scope.processProbe(params: ParametersHolder): ProcessProbe =
    MacProcessProbe()

/**
 * A non-null call swaps in the replayed call. Permissions switch on the same argument, so a
 * session is wholly replayed or wholly macOS.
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
 * The probe uses whichever CaptureDevices the scope holds, so with a replayed call it probes that
 * call.
 */
@Suppress("UNUSED_PARAMETER")
private fun Scope.systemAudioProbe(params: ParametersHolder): SystemAudioProbe =
    SystemAudioProbe(devices = get())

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

private fun interruptedRecovery(scope: Scope, params: ParametersHolder): InterruptedRecovery =
    InterruptedRecovery(
        scope.get<MeetingRepository>(),
        scope.get<WallClock>(),
    )

// The meeting currently selected in the library is passed along so retention can spare it.
private fun meetingRetention(scope: Scope, params: ParametersHolder): MeetingRetention =
    MeetingRetention(scope.get<MeetingRepository>(), scope.get<SettingsStore>(), scope.get<WallClock>(), {
        // The presenter state is read each time the lambda runs, not when retention is built, so
        // the current selection counts. No selection gives an empty set; otherwise the set holds
        // just that one meeting.
        scope.get<LibraryPresenter>().state.value
            .run { selected }
            .let(::listOfNotNull)
            .toSet()
    })

// ---- Presenters --------------------------------------------------------------------------------

// Registers the desktop presenters and the services behind them as singletons.
private fun presenterModule(
    directories: AppDirectories,
    protection: DataProtection?,
): Module = module {
    // Koin creates each single lazily on first resolution and then reuses that instance for every
    // later get() of the same type and qualifier.
    single { agentsPresenter(directories) }
    single { insightsPresenter() }
    single { customizationsPresenter(directories) }
    single { notePresenter() }
    // Note locks are encrypted with the shared DataProtection.
    single<NoteLocks> { noteLocks(protection, this) }
    single { noteTemplatesPresenter(directories, this) }
    // SecurityControl, NoteLocks and EncryptedBackup all take the DataProtection passed into this
    // module rather than one resolved from the container, so all three use that one instance.
    single<SecurityControl> { securityControl(protection, this) }
    single { pinFormPresenter(this) }
    single<EncryptedBackup> { encryptedBackup(protection, directories, this) }
    single { backupPresenter(this) }
    single { notePinPresenter(this) }
    single { storedPrivateData(this) }
    single { privacyPresenter(this) }
    single {
        val memory = get<UserMemory>()
        MemoryPresenter(
            memory = memory,
            connections = get(),
            scope = get<AppScope>().ui,
            reveal = {
                // Open the memory folder in the OS file manager, creating it first if missing.
                directories.memory.mkdirs()
                Desktop.getDesktop().open(directories.memory)
            },
            assist = assistEditor(),
        )
    }
    single { assistantPresenter() }
    // A second AssistantPresenter under the "transcript-window" qualifier gives the transcript
    // window its own instance. An unqualified get() still returns the main window's one, so the
    // two windows never share state.
    single<AssistantPresenter>(named(TranscriptScope.NAME)) { assistantPresenter() }
    single {
        SettingsPresenter(
            connections = get(),
            egress = get(),
            settings = get(),
            meetings = get(),
            secrets = get(),
            providers = get(),
            clock = get(),
            scope = get<AppScope>().ui,
            about = AppAbout.info(),
            // On desktop the calendar connection rides the shared feature flag.
            accounts = get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
            balance = DesktopFlags.balance(),
            // True only when a Subscriptions binding is available in the scope.
            subscription = getOrNull<Subscriptions>() != null,
            audit = true,
            analytics = get(),
        )
    }
    // Re-sweeps the audit sources whenever meetings, pages or meeting groups change.
    single {
        val meetings = get<MeetingReader>()
        val pages = get<PageRepository>()
        // A source id counts as still present if a meeting, a page or a meeting group has it. The
        // lookups stop at the first hit, so meetings are checked first, then pages, then groups.
        SourceSweeper(
            queue = get(),
            exists = { sourceId ->
                val id = sourceId.substringAfter(':').toLongOrNull()
                id != null && when {
                    sourceId.startsWith(SourceSweeper.MEETING) -> meetings.meeting(MeetingId(id)) != null
                    sourceId.startsWith(SourceSweeper.NOTE) -> pages.page(id) != null
                    else -> get<MeetingGroupRepository>().groups().any { it.id == id }
                }
            },
        ).also {
            // Watching starts as soon as this singleton is first resolved. It runs on the app-wide
            // scope, so it outlives any UI scope.
            it.watch(
                get<AppScope>().scope,
                listOf(
                    meetings.observeMeetings(),
                    pages.observe(),
                    get<MeetingGroupRepository>().observeGroups(),
                ),
            )
        }
    }
    single {
        // The watcher is bound to the app-wide scope rather than the UI scope, so it lives as long
        // as the application.
        AuditWatcher(scope = get<AppScope>().scope, audit = get())
    }
    // Audit (Settings → Audit): consent, coverage, and the read path.
    single {
        // The window lookup sits inside the lambda, so AppWindows is resolved when the action
        // runs, not when this presenter is built.
        AuditSettingsPresenter(
            queue = get(),
            scope = get<AppScope>().ui,
            onOpen = { get<AppWindows>().openAudit() },
            exporter = DesktopAuditExport(get(), "1.0.2"),
            now = get<WallClock>()::epochMillis,
        )
    }
    single {
        // Passing clock::epochMillis rather than a value gives the browser a fresh time reading on
        // every call.
        val clock = get<WallClock>()
        AuditBrowser(
            get(),
            get<AppScope>().ui,
            clock::epochMillis,
            PromptCatalog(get<SkillSource>(), get<MeetingTypeSource>()),
        )
    }
    single {
        // No "open folder in OS file manager" action here — the Memory card's
        // own "Open folder" button already covers the memory folder.
        FolderMemoryBrowser(
            store = get(),
            groups = get(),
            scope = get<AppScope>().ui,
        )
    }
    // Each single is built once per Koin container, so every screen shares one presenter and the
    // ui from AppScope.
    single {
        AuditChatPresenter(
            AuditChat(get(), get(), get(), get(), get(), get<WallClock>(), get<EgressGuard>(), get()),
            get(),
            get<AppScope>().ui,
            get(),
        )
    }
    single {
        RecordingSettingsPresenter(get(), get(), get<AppScope>().ui)
    }
    single {
        SpeechModelsPresenter(get(), get(), get(), get<AppScope>().ui, get(), get())
    }
    single {
        DataPresenter(
            folder = DesktopDataFolder(directories),
            data = get(),
            connections = get(),
            secrets = get(),
            installer = get(),
            meetings = get(),
            control = get(),
            scope = get<AppScope>().ui,
            onErased = {
                if (protection != null) {
                    // Each vault step sits in runCatching so that a failure in one still lets the
                    // rest of the wipe run. Touch ID is turned off before the vault is erased.
                    runCatching { MacTouchId.disable(protection.vault) }
                    runCatching { protection.vault.eraseAll(protection.key.bytes) }
                    (get<SecurityControl>() as? AuditedSecurity)?.delegate?.let { (it as? VaultSecurity)?.refresh() }
                }
                get<AuditLog>().record(AuditRecords.security("erased_all", "done"))
                get<AppScope>().scope.launch {
                    // Launched on the app scope rather than awaited, so the wipe returns before the
                    // audit log is gone.
                    flushAndClearAudit(this@single)
                }
                OpenedCopies.clear()
                get<Customizations>().eraseAll()
                get<TemplateLibrary>().eraseAll()
                get<PageRepository>().eraseFiles()
                // The assistant's memory of the person it helps.
                val memory = get<UserMemory>()
                memory.clear()
                get<OnboardingPresenter>().restart()
            },
            retention = get(),
            analytics = get(),
            sync = get(),
            revokeAccounts = { revokeAllAccounts(this) },
            accountSecrets = { loadSecretRefs(this) },
            voices = get(),
            events = get(),
        )
    }
    single {
        VoiceProfilesPresenter(get(), get<AppScope>().ui, get())
    }
    single { createOnboardingPresenter(this) }
    single { createPermissionsPresenter(this) }
    single { createRecorderPresenter() }
    single { ongoingTranscriptPresenterDef() }
    single { libraryPresenterDef() }
    // Meetings a note has been appended to.
    single { noteMeetingsDef() }
    single { transcriptEmbedsDef() }
    single { meetingViewerDef() }
    // Same split as AssistantPresenter. The transcript window resolves this one by qualifier, and
    // everything unqualified gets the MeetingViewer above.
    single<MeetingViewer>(named(TranscriptScope.NAME)) { meetingViewerDef() }
    single { createNotesPresenter(it) }
    single { createMeetingInfoPresenter(it) }
    // The transcript window has its own NotesPresenter + MeetingInfoPresenter, separate
    // from the main window's singletons. Their dependencies resolve without a qualifier, so they
    // are the same singletons the main window uses.
    single<NotesPresenter>(named(TranscriptScope.NAME)) { createNotesPresenter(it) }
    single<MeetingInfoPresenter>(named(TranscriptScope.NAME)) { createMeetingInfoPresenter(it) }
}

/**
 * Builds the [AssistantPresenter], resolving each of its dependencies from Koin.
 */
private fun Scope.assistantPresenter(): AssistantPresenter = AssistantPresenter(
    engine = get<SkillEngine>(),
    assistant = get<AssistantRepository>(),
    meetings = get<MeetingRepository>(),
    connections = get<ConnectionRepository>(),
    settings = get<SettingsStore>(),
    skills = get<SkillSource>(),
    scope = get<AppScope>().ui,
    export = get<MeetingExport>(),
    format = get<TimeFormat>(),
    agents = get<AgentRepository>(),
    types = get<MeetingTypeSource>(),
    revisions = get<Customizations>().revision,
    insights = get<InsightRunner>(),
    router = get<AutoRouter>(),
    naming = get<ContextNaming>(),
    onPrepSaved = get<MemoryWatcher>()::prepSaved,
    commands = get<MeetingCommands>(),
    files = get<LocalFiles>(),
    reader = get<FileReader>(),
    chatFiles = get<ChatFileRepository>(),
    access = get<WriteAccess>(),
    analytics = get<Analytics>(),
)

/** An assist editor of its own for each settings editor, so no two share one. */
private fun Scope.assistEditor(): AssistEditor =
    AssistEditor(get(), get(), get(), get<AppScope>().ui, get(), get(), get())

internal fun noteLocks(
    protection: DataProtection?,
    scope: Scope,
): NoteLocks {
    // Without data protection the note locks are held in memory only.
    return protection?.let {
        // All dependencies are resolved once, when the locks are built.
        VaultNoteLocks(
            vault = it.vault,
            security = scope.get<SecurityControl>().state,
            scope = scope.get<AppScope>().ui,
            biometric = SecureEnclaveKeys,
            notes = PageLockedNotes(scope.get()),
        )
    } ?: MemoryNoteLocks(null, false)
}

/**
 * Desktop.open rejects a folder that does not exist, so mkdirs must run first; when the folder is
 * already there, mkdirs changes nothing.
 */
internal fun noteTemplatesPresenter(
    directories: AppDirectories,
    scope: Scope,
) = NoteTemplatesPresenter(
    library = scope.get(),
    scope = scope.get<AppScope>().ui,
    assist = scope.assistEditor(),
    // Creates the templates folder if needed and opens it in the system file browser.
    reveal = {
        directories.noteTemplates.mkdirs()
        Desktop.getDesktop().open(directories.noteTemplates)
    },
)

internal fun securityControl(
    protection: DataProtection?,
    scope: Scope,
): SecurityControl {
    // The PIN sync hook is handed the container itself rather than objects resolved now.
    val koin = scope.getKoin()
    val audit = scope.get<AuditLog>()
    // With data protection: a vault-backed control with Touch ID and PIN sync
    // hooks, wrapped for auditing. Without it: an in-memory control.
    return protection?.let {
        // Only the vault-backed control is wrapped for auditing; the in-memory fallback is not.
        AuditedSecurity(
            VaultSecurity(
                vault = it.vault,
                dek = it.key.bytes,
                touchId = MacTouchId,
                sync = PinHooks(listOf(KoinPinSync(koin))),
            ),
            audit,
        )
    } ?: MemorySecurityControl()
}

internal fun pinFormPresenter(scope: Scope) =
    PinFormPresenter(
        control = scope.get(),
        scope = scope.get<AppScope>().ui,
    )

internal fun encryptedBackup(
    protection: DataProtection?,
    directories: AppDirectories,
    scope: Scope,
): EncryptedBackup {
    // With data protection: an audited desktop backup sealed with the data's device keys; a restore is
    // staged and the app quits, so the next start opens the restored data. Without it: an
    // in-memory backup.
    return protection?.let {
        AuditedBackup(
            DesktopBackup(
                directories,
                it,
                it.keys,
                onQuit = { exitProcess(0) },
            ),
            scope.get(),
        )
    } ?: MemoryEncryptedBackup()
}

internal fun backupPresenter(scope: Scope) =
    BackupPresenter(
        backup = scope.get(),
        scope = scope.get<AppScope>().ui,
    )

internal fun notePinPresenter(scope: Scope): NotePinPresenter {
    // Resolved once here; the check built from it reuses the same repository.
    val pages = scope.get<PageRepository>()
    return NotePinPresenter(
        locks = scope.get(),
        scope = scope.get<AppScope>().ui,
        lockedNotes = PresenterHasLockedPage(pages)::invoke,
        analytics = scope.get(),
    )
}

internal fun storedPrivateData(scope: Scope) =
    StoredPrivateData(
        memory = scope.get(),
        customizations = scope.get(),
        agents = scope.get(),
        clock = scope.get(),
    )

internal fun privacyPresenter(scope: Scope) =
    PrivacyPresenter(
        preferences = scope.get(),
        stored = scope.get(),
        scope = scope.get<AppScope>().ui,
        localDetection = scope.get<AppleTextDetector>().available,
    )

/**
 * The has* flags are fixed once, when the presenter is built, while the plans and the
 * other callbacks query the scope again on every call.
 */
private fun createOnboardingPresenter(scope: Scope) = OnboardingPresenter(
    settings = scope.get<SettingsStore>(),
    permissions = scope.get<PermissionsPresenter>(),
    installer = scope.get<ModelInstaller>(),
    scope = scope.get<AppScope>().ui,
    onInstalled = { scope.get<SpeechRuntime>().preload() },
    onConnect = { kind -> scope.settingsAddAndOpen(kind) },
    speech = scope.get<SpeechRuntime>().state,
    choice = scope.get<TranscriptionChoice>(),
    security = PinFormPresenter(scope.get<SecurityControl>(), scope.get<AppScope>().ui),
    voices = scope.get<VoiceProfiles>().observeAvailable(),
    // Subscriptions are optional; without them the plan step is left out.
    plans = scope.getOrNull<Subscriptions>() != null,
    onPlans = {
        scope.getOrNull<Subscriptions>().firstUsePlans(
            paywall = scope.getOrNull<PaywallPresenter>(),
        )
    },
    analytics = scope.get<Analytics>(),
    // The waitlist step is present only where beta mode is registered.
    beta = scope.getOrNull<BetaMode>() != null,
    onWaitlist = { WebCheckout.open(Beta.waitlist()) },
)

/**
 * The presenter sees only whether a recording is running, not the rest of the session snapshot.
 */
private fun createPermissionsPresenter(scope: Scope) =
    PermissionsPresenter(
        permissions = scope.get<CapturePermissions>(),
        systemSettings = scope.get<SystemSettingsLauncher>(),
        settings = scope.get<SettingsStore>(),
        scope = scope.get<AppScope>().ui,
        // Suspend reference to the platform's system-audio probe.
        probe = { scope.get<SystemAudioProbe>().checkSystemAudio() },
        recording = scope.get<RecordingSession>().snapshot.map { it.state.active },
    )

/** Opens the settings window with the add-provider form for [kind]. */
private fun Scope.settingsAddAndOpen(kind: ProviderKind) {
    // The add form is started before the window opens, so the window shows that form rather than its
    // previous section.
    get<SettingsPresenter>().startAdd(ProviderSlot.of(kind))
    get<AppWindows>().openSettings()
}

/**
 * The callbacks resolve their dependencies from the scope only when invoked. openModels looks
 * up RecorderPresenter itself, which works only because that lookup runs after construction;
 * resolving it eagerly here would recurse into this factory.
 */
private fun Scope.createRecorderPresenter(): RecorderPresenter =
    RecorderPresenter(
        control = get<RecorderControl>(),
        catalog = get<AudioCatalog>(),
        settings = get<SystemSettingsLauncher>(),
        defaults = get<RecordingDefaults>(),
        scope = get<AppScope>().ui,
        openModels = {
            get<TranscriptionChoice>().focus(get<RecorderPresenter>().state.value.config.language)
            get<OnboardingPresenter>().showModels()
        },
        clock = get(),
        format = get<TimeFormat>(),
        providers =
            get<ConnectionRepository>()
                .observeConnections()
                .map { connections -> connections.isNotEmpty() },
        openPermissions = {
            get<SettingsPresenter>().select(SettingsSection.PERMISSIONS)
            get<AppWindows>().openSettings()
        },
        onSystemAudio = { heard ->
            systemAudioResult(heard)
        },
        types = { get<MeetingTypeSource>().options() },
        groups = get<MeetingGroupRepository>().observeGroups(),
        typeGroups = get<MeetingGroupRepository>().observeTypeDefaults()
            .map { defaults -> defaults.mapNotNull { (type, group) -> group?.let { type to it } }.toMap() },
        prepare = { group -> createAndOpenMeeting(this, group) },
        planned = { id -> get<MeetingRepository>().meeting(id) },
        showActive = { get<OngoingTranscriptPresenter>().open() },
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

/**
 * The lambdas keep this Scope and resolve through it only when invoked. Homes are observed once,
 * at construction.
 */
private fun Scope.ongoingTranscriptPresenterDef() =
    OngoingTranscriptPresenter(
        control = get(),
        meetings = get(),
        pages = get(),
        scope = get<AppScope>().ui,
        homes = get<NoteMeetings>().observeHomes(),
        openPage = { get<LibraryPresenter>().selectPage(it) },
        openMeeting = { get<LibraryPresenter>().select(it) },
    )

private fun Scope.libraryPresenterDef(): LibraryPresenter {
    // NamingWatcher is resolved eagerly, whereas MeetingExport, RecorderPresenter and
    // MeetingTypeSource in the lambdas below are looked up on each call.
    val naming = get<NamingWatcher>()
    return LibraryPresenter(
        repository = get(),
        wallClock = get(),
        format = get(),
        scope = get<AppScope>().ui,
        measurements = get(),
        types = { get<MeetingTypeSource>().options() },
        plans = get(),
        copyText = { get<MeetingExport>().copy(it) },
        namingActions = NamingActionsAdapter(naming),
        groups = get(),
        // Starts a new meeting in the folder with the recorder's default options.
        startRecording = { get<RecorderPresenter>().newMeeting(it) },
        pages = get(),
        hidden = get<NoteMeetings>().observe(),
        imports = get(),
        access = get(),
    )
}

private fun Scope.noteMeetingsDef() = NoteMeetings(get(), get())

private fun Scope.transcriptEmbedsDef() = TranscriptEmbeds(get(), get())

/**
 * The bound reference resolves MemoryWatcher once, when the viewer is built, so that same watcher
 * instance serves every later naming.
 */
private fun Scope.meetingViewerDef() =
    MeetingViewer(
        repository = get(),
        format = get(),
        scope = get<AppScope>().ui,
        measurements = get(),
        onNamed = get<MemoryWatcher>()::named,
        access = get(),
        voices = get(),
    )

// Koin factory helpers that build the meeting info and notes presenters from the
// registered repositories, clock, write access and the app UI scope.
private fun Scope.createMeetingInfoPresenter(
    params: ParametersHolder,
): MeetingInfoPresenter =
    MeetingInfoPresenter(
        get<MeetingRepository>(),
        get<EgressLog>(),
        get<NoteRepository>(),
        get<MeetingGroupRepository>(),
        get<ConnectionRepository>(),
        get<MeetingTypeSource>(),
        get<AppScope>().ui,
    )

/**
 * Builds the notes presenter from the [NoteRepository], [MeetingRepository],
 * [WallClock], the app UI scope and [WriteAccess], all resolved from the graph,
 * plus a callback into the [MemoryWatcher].
 */
private fun Scope.createNotesPresenter(
    params: ParametersHolder,
): NotesPresenter =
    NotesPresenter(
        get<NoteRepository>(),
        get<MeetingRepository>(),
        get<WallClock>(),
        get<AppScope>().ui,
        get<WriteAccess>(),
        get<MemoryWatcher>()::prepSaved,
    )

// Koin definitions that build the desktop presenters, plus the helper that opens the
// customization folders.
private fun Scope.notePresenter(): NotePresenter {
    // Resolved once, because single keeps one presenter; the bound watcher::edited reference keeps
    // this watcher alive.
    val watcher = get<NoteMemoryWatcher>()
    val markdown = get<PageImports>()
    // Imports files into notes through the page importer.
    val imports = object : NoteImports {
        override fun accepts(path: String) = markdown.accepts(path)
        override fun `import`(paths: List<String>, groupId: Long?) {
            get<AppScope>().scope.launch { markdown.import_(paths, groupId) }
        }
    }
    return NotePresenter(
        pages = get(),
        wallClock = get(),
        scope = get<AppScope>().ui,
        attachments = get(),
        meetings = get(),
        edited = watcher::edited,
        locks = get(),
        imports = imports,
        printer = MacNotePrinter(DesktopNotePrinter()),
        exporter = DesktopNoteExport(),
        // Audio recording is only available with the desktop attachment store.
        audio = (get<NoteAttachments>() as? DesktopNoteAttachments)?.let { MacNoteAudio(it::localFile) },
        access = get(),
        settings = get(),
        analytics = get(),
    )
}

/**
 * Assistant edits go to an "assistants" folder under directories.editing.
 */
private fun Scope.agentsPresenter(directories: AppDirectories) =
    AgentsPresenter(
        agents = get(),
        connections = get(),
        skills = get(),
        clock = get(),
        scope = get<AppScope>().ui,
        editor = MacTextEditor(File(directories.editing, "assistants")),
        assist = assistEditor(),
        analytics = get(),
    )

/**
 * Actions run on the AppScope UI dispatcher, like the other presenters.
 */
private fun Scope.insightsPresenter() =
    InsightsPresenter(
        connections = get(),
        settings = get(),
        meetings = get(),
        scope = get<AppScope>().ui,
    )

/** Creates the folder if needed and opens it in the OS file manager. */
private fun openCustomizationDir(directories: AppDirectories, kind: CustomKind) {
    // Every kind other than SKILL opens the meeting-types folder.
    val dir = if (kind == CustomKind.SKILL) directories.skills else directories.meetingTypes
    // Desktop.open rejects a path that does not exist, so the folder is created first; mkdirs
    // returning false for an existing folder is ignored.
    dir.mkdirs()
    Desktop.getDesktop().open(dir)
}

/**
 * Edits go to a "skills" folder under directories.editing, which need not be directories.skills
 * opened by reveal.
 */
private fun Scope.customizationsPresenter(directories: AppDirectories) =
    // Each presenter builds its own AssistEditor, so agents and customizations never share one.
    CustomizationsPresenter(
        customizations = get(),
        scope = get<AppScope>().ui,
        editor = MacTextEditor(File(directories.editing, "skills")),
        assist = assistEditor(),
        analytics = get(),
        reveal = { kind -> openCustomizationDir(directories, kind) },
    )

// Maps a VoiceSave outcome to its analytics VoiceChange.
private val VoiceSave.change: VoiceChange
    get() = when (this) {
        // The when has no else branch, so adding a VoiceSave value stops this from compiling until
        // it is mapped here.
        VoiceSave.CREATED -> VoiceChange.CREATED
        VoiceSave.MERGED -> VoiceChange.MERGED
        VoiceSave.REFINED -> VoiceChange.REFINED
    }

// ---- Small helpers -----------------------------------------------------------------------------

// Hands a URL to the default browser; failures are ignored.
private fun openBrowserUrl(url: String) {
    // runCatching also swallows a malformed URL and the exceptions getDesktop or browse throw
    // where no desktop or browse action is available, so a failed open is silent.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
