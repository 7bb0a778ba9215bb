/*
 * Starts the desktop app and composes all of its windows. main opens the data store, asking for an
 * unlock first when it is locked, starts Koin, resolves presenters, launches background jobs and
 * watchers on the app scope, then enters the Compose application. mainContent reads the window
 * flags held by AppWindows and composes each window while its flag allows it, wrapping content in
 * AppTheme so analytics, the write scope, write access and the read-only notice reach it. Menu
 * bars come from buildMenus and go through one MenuDispatcher, with a close action per window.
 * Startup timestamps collect in marks until reportStartup records them.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.ai.skills.FolderMemoryWatcher
import com.dralevo.aparte.ai.skills.LegacyAgents
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.TemplateExamples
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.app.desktop.fake.DesktopShotStage
import com.dralevo.aparte.app.desktop.fake.FakeAudit
import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.app.desktop.fake.FakeShot
import com.dralevo.aparte.app.desktop.fake.FakeShots
import com.dralevo.aparte.app.desktop.mac.MacTouchId
import com.dralevo.aparte.app.desktop.mac.MacUiNative
import com.dralevo.aparte.app.desktop.mac.UpdateNative
import com.dralevo.aparte.app.desktop.prototype.runPrototype
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.SourceSweeper
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.core.session.InterruptedRecovery
import com.dralevo.aparte.core.session.LegacySpeakerData
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.RecordingPreferences
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteChatRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.agenda.AgendaGroup
import com.dralevo.aparte.feature.agenda.AgendaPresenter
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.agenda.CalendarUiState
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.audit.AuditSettingsPresenter
import com.dralevo.aparte.feature.audit.AuditSettingsSection
import com.dralevo.aparte.feature.audit.FolderMemoryBrowser
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.library.PageRow
import com.dralevo.aparte.feature.meeting.AssistantActions
import com.dralevo.aparte.feature.meeting.AssistantCard
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AssistantUiState
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.AutoAgentsButton
import com.dralevo.aparte.feature.meeting.AutoStatus
import com.dralevo.aparte.feature.meeting.BarPreview
import com.dralevo.aparte.feature.meeting.Citation
import com.dralevo.aparte.feature.meeting.ComposerState
import com.dralevo.aparte.feature.meeting.ContextNamingWatcher
import com.dralevo.aparte.feature.meeting.FloatingBar
import com.dralevo.aparte.feature.meeting.FloatingBarLayout
import com.dralevo.aparte.feature.meeting.InfoPanel
import com.dralevo.aparte.feature.meeting.InsightAvailability
import com.dralevo.aparte.feature.meeting.InsightLive
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.InsightWatcher
import com.dralevo.aparte.feature.meeting.LocalWriteScope
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.meeting.MeetingFocus
import com.dralevo.aparte.feature.meeting.MeetingInfo
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingPane
import com.dralevo.aparte.feature.meeting.MeetingStrings
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.NameSuggestionState
import com.dralevo.aparte.feature.meeting.NameSuggestions
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NoteActions
import com.dralevo.aparte.feature.meeting.NoteAnchor
import com.dralevo.aparte.feature.meeting.NoteSheets
import com.dralevo.aparte.feature.meeting.NotesPanel
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.NotesUiState
import com.dralevo.aparte.feature.meeting.PrepRoom
import com.dralevo.aparte.feature.meeting.PrepStrings
import com.dralevo.aparte.feature.meeting.SentenceFixer
import com.dralevo.aparte.feature.meeting.ViewerState
import com.dralevo.aparte.feature.meeting.WrapUpWatcher
import com.dralevo.aparte.feature.notes.FoundSource
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.GeneralChatRow
import com.dralevo.aparte.feature.notes.GeneralChatUiState
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NoteLinks
import com.dralevo.aparte.feature.notes.NotePlace
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.NoteUiState
import com.dralevo.aparte.feature.notes.pageLockMenu
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.onboarding.OnboardingUiState
import com.dralevo.aparte.feature.recorder.OngoingTranscriptPresenter
import com.dralevo.aparte.feature.recorder.OngoingTranscriptRow
import com.dralevo.aparte.feature.recorder.RecorderControls
import com.dralevo.aparte.feature.recorder.RecorderNotice
import com.dralevo.aparte.feature.recorder.RecorderOverlays
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderStatus
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.feature.settings.AccountsPresenter
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.DataPresenter
import com.dralevo.aparte.feature.settings.InsightsPresenter
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.PrivacyPresenter
import com.dralevo.aparte.feature.settings.ProviderPicker
import com.dralevo.aparte.feature.settings.ProviderSlot
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.SectionPage
import com.dralevo.aparte.feature.settings.SettingsPane
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import com.dralevo.aparte.feature.settings.SettingsUiState
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.settings.VoiceProfilesPresenter
import com.dralevo.aparte.feature.subscription.BlockedBalloon
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.PaywallEntry
import com.dralevo.aparte.feature.subscription.PaywallPane
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyNotice
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsSection
import com.dralevo.aparte.feature.subscription.SubscriptionStrings
import com.dralevo.aparte.feature.subscription.SubscriptionWatcher
import com.dralevo.aparte.feature.subscription.WindowBanner
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LocalAnalytics
import com.dralevo.aparte.ui.designsystem.LocalReadOnlyNotice
import com.dralevo.aparte.ui.designsystem.LocalWriteAccess
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.PanelRange
import com.dralevo.aparte.ui.designsystem.PanelSide
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.ResizeHandle
import com.dralevo.aparte.ui.designsystem.SystemFont
import com.dralevo.aparte.ui.designsystem.SystemLook
import com.dralevo.aparte.ui.designsystem.SystemMacTheme
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.Transfer
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.floatingPanel
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import com.jetbrains.WindowDecorations
import java.awt.Dimension
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

/**
 * Shared by the tray tooltip, the main window title, the paywall pane and the sidebar translucency
 * setup, so changing it renames all of them at once.
 */
const val APP_NAME = "Aparte"

private const val PRELOAD_WAIT_MS = 20_000L

/**
 * Top padding that blockedBalloon applies when it aligns the balloon to the top center of the main
 * window's full-size box.
 */
private val BALLOON_TOP = 64.dp

/**
 * Runs the startup in a fixed order: error capture, options, UI language, data opening, Koin,
 * presenters, background jobs, menus, then the Compose application. Nothing past the data opening
 * runs without a DataProtection, because both ways of declining it end the process.
 */
fun main(args: Array<String>) {
    // Each pair is a step label and StartupReport.uptimeMs at that point; later steps append
    // vault, koin, presenters, font, window and settings, and reportStartup turns the list into
    // measurements. It stays mutable because the main window still adds marks while it composes.
    val marks = mutableListOf("main" to StartupReport.uptimeMs())
    // Called before every other step and before Koin exists; the Analytics instance is attached to
    // it further down, once Koin has built one.
    ErrorReports.shared.catchUncaught()
    val options = LaunchOptions.parse(args)
    // A fake language given on the command line wins over the one detected through the macOS UI
    // bridge. It is set before the prototype branch, so prototype runs use it too.
    Language.current = options.fake ?: UiLanguage.detect(MacUiNative.bridge())
    // Prototype runs return here, before any data directory, vault or Koin container is touched.
    if (options.prototype) return runPrototype(options.snapshots)
    // Fake runs use FakeMode's directories, so they never open the system data directories.
    val directories = if (options.fake != null) FakeMode.directories() else AppDirectories.fromSystem()
    val keys = options.deviceKeys(directories)
    // Three outcomes: Quit ends the process with status 0, Ready already holds the protection, and
    // Locked needs the user to unlock. exitProcess returns Nothing, so the when still has the type
    // DataProtection.
    val protection = when (val opened = DataOpening(directories, keys).open()) {
        DataOpened.Quit -> exitProcess(0)
        is DataOpened.Ready -> opened.protection
        is DataOpened.Locked -> {
            // Closing the unlock window without unlocking quits the app.
            val auth = UnlockWindow.run(opened.vault, MacTouchId) ?: exitProcess(0)
            // The unlock result supplies the key and pin that DataStartup.prepare needs; the vault
            // and the device keys are passed along unchanged.
            DataProtection(
                opened.vault,
                DataStartup(directories = directories, vault = opened.vault, biometric = MacTouchId.keys)
                    .prepare(auth.key, auth.pin),
                keys,
            )
        }
    }
    // For a locked store this mark includes the time the user spends in the unlock window.
    marks.add("vault" to StartupReport.uptimeMs())
    // Loaded only when a shots folder is given, from its call subfolder; otherwise null, which
    // also rules out the screenshot run further down.
    val call = options.shots?.let { FakeCall.load(File(it, "call")) }
    // Modules are loaded inside the startKoin block; the resulting container is then used directly
    // for every lookup in main.
    val koin = startKoin { configureKoin(directories, options, protection, call, this) }.koin
    marks.add("koin" to StartupReport.uptimeMs())
    // getOrNull returns null when the loaded modules define no such type. The subscription,
    // paywall, read-only, notice and subscription settings pieces are optional this way, and each
    // later use checks for null.
    val subscriptions = koin.getOrNull<Subscriptions>()
    subscriptions?.start()
    val paywall = koin.getOrNull<PaywallPresenter>()
    val readOnly = koin.getOrNull<ReadOnlyPresenter>()
    val notices = koin.getOrNull<NoticePresenter>()
    val subscriptionSettings = koin.getOrNull<SubscriptionSettingsPresenter>()
    // Unlike the optional pieces above, WriteAccess must be defined; get throws otherwise.
    val writeAccess = koin.get<WriteAccess>()
    // Null when there is no ReadOnlyPresenter, so AppTheme then provides a null
    // LocalReadOnlyNotice to every window.
    val readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)? = readOnly?.let { gate ->
        @Composable { action: WriteAction, modifier: Modifier -> readOnlyNotice(gate, action, modifier) }
    }
    // runBlocking waits for the write, so the onboarding flag is stored before any presenter or
    // window reads settings.
    if (options.markOnboarded) runBlocking {
        koin.get<SettingsStore>().set("onboarding.done", "1")
    }
    // Two scopes from AppScope: scope carries background jobs, while ui is handed to content as
    // LocalWriteScope.
    val scope = koin.get<AppScope>().scope
    val writes = koin.get<AppScope>().ui
    val session = koin.get<RecordingSession>()
    val presenter = koin.get<RecorderPresenter>()
    val library = koin.get<LibraryPresenter>()
    val viewer = koin.get<MeetingViewer>()
    val assistant = koin.get<AssistantPresenter>()
    // The TranscriptScope qualifier yields a second set of assistant, viewer, notes and info
    // presenters for the transcript window, separate from the unqualified ones the main window
    // uses.
    val liveAssistant = koin.get<AssistantPresenter>(named(TranscriptScope.NAME))
    val liveViewer = koin.get<MeetingViewer>(named(TranscriptScope.NAME))
    val embeds = koin.get<TranscriptEmbeds>()
    val notes = koin.get<NotesPresenter>()
    val note = koin.get<NotePresenter>()
    val noteAssistant = koin.get<NoteAssistant>()
    val generalChat = koin.get<GeneralChat>()
    val info = koin.get<MeetingInfoPresenter>()
    val liveNotes = koin.get<NotesPresenter>(named(TranscriptScope.NAME))
    val liveInfo = koin.get<MeetingInfoPresenter>(named(TranscriptScope.NAME))
    // Built directly rather than through Koin; the transcript window and the live menu flags both
    // read this one instance.
    val livePanels = TranscriptPanels()
    val settings = koin.get<SettingsPresenter>()
    val onboarding = koin.get<OnboardingPresenter>()
    val windows = koin.get<AppWindows>()
    val timeFormat = koin.get<TimeFormat>()
    val clock = koin.get<WallClock>()
    val measurements = koin.get<Measurements>()
    val runtime = koin.get<SpeechRuntime>()
    val transcriptionChoice = koin.get<TranscriptionChoice>()
    // Created outside composition, so the main layout gets the same requester for the whole run.
    val searchFocus = FocusRequester()
    val mainWindow = MainWindowState()
    val systemLook = SystemLookSource(MacUiNative.bridge())
    val sidebarTranslucency = SidebarTranslucency(MacUiNative.bridge(), APP_NAME)
    val settingsStore = koin.get<SettingsStore>()
    // Both frames start null and are filled from the settings store by jobs launched below; a
    // window composed before its load finishes sees null.
    val settingsFrame = MutableStateFlow<WindowFrame?>(null)
    val barFrame = MutableStateFlow<BarFrame?>(null)
    val recordingDefaults = koin.get<RecordingDefaults>()
    // Holds defaults until observeBar first emits; the collector launched below then keeps it in
    // step with the stored preferences.
    val barPreferences = MutableStateFlow(BarPreferences())
    // The screen the main window is on, once it is shown; the bar opens there.
    val mainScreen = mutableStateOf<ScreenArea?>(null)
    marks.add("presenters" to StartupReport.uptimeMs())
    // Runs in the background; startup does not wait for the memory to load.
    scope.launch { loadUserMemory(koin.get<UserMemory>()) }
    // Only measure runs start the reporter, which gets the recording session viewed as a
    // RecorderControl.
    if (options.measure) MeasureReporter(
        measurements = measurements,
        recorder = session as RecorderControl,
        probe = koin.get<ProcessProbe>(),
        scope = scope,
        wallClock = koin.get<WallClock>(),
    ).start()
    // Recovery finishes before retention starts, because both run in order inside one coroutine.
    scope.launch {
        koin.get<InterruptedRecovery>().run()
        koin.get<MeetingRetention>().start(scope)
    }
    val sync = koin.get<SyncEngine>()
    // Sync starts on every run, while calendar sync starts only when no fake language is set; fake
    // runs seed the audit log instead.
    sync.start(scope)
    val calendarSync = koin.get<CalendarSync>()
    if (options.fake == null) calendarSync.start(scope)
    options.fake?.let { FakeAudit(it, System.currentTimeMillis()).seed(koin.get<AuditLog>()) }
    val calendar = koin.get<CalendarPresenter>()
    koin.get<ContextNamingWatcher>().start()
    val namingWatcher = koin.get<NamingWatcher>()
    val sentenceFix = koin.get<SentenceFix>()
    namingWatcher.start()
    val insightRunner = koin.get<InsightRunner>()
    val insightWatcher = koin.get<InsightWatcher>()
    insightWatcher.start()
    val auto = koin.get<AutoAgents>()
    auto.start()
    koin.get<WrapUpWatcher>().start()
    // Skipped in measure runs, and absent when the modules define no such watcher.
    if (!options.measure) koin.getOrNull<ReviewWatcher>()?.start()
    koin.get<MemoryWatcher>().start()
    koin.get<FolderMemoryWatcher>().start()
    // The instance is resolved but not kept; this call only makes Koin create it if its definition
    // has not done so yet.
    koin.get<SourceSweeper>()
    val auditWatcher = koin.get<AuditWatcher>()
    // The audit watcher is fed the recording snapshots, the sync status and the stored connections
    // as three separate flows.
    auditWatcher.recording(koin.get<RecordingSession>().snapshot)
    auditWatcher.sync(koin.get<SyncEngine>().status)
    auditWatcher.connections(koin.get<ConnectionRepository>().observeConnections())
    koin.get<DomainAnalytics>().start()
    koin.getOrNull<SubscriptionWatcher>()?.start()
    val analytics = koin.get<Analytics>()
    // Attached only now because Analytics comes from Koin.
    ErrorReports.shared.attach(analytics)
    // DesktopAnalytics decides whether a fake run grants analytics consent; when it does, the
    // allowed choice is stored in the background.
    if (DesktopAnalytics.sharesFakeData(options.fake != null)) {
        scope.launch { koin.get<AnalyticsPreferences>().choose(allowed = true) }
    }
    scope.launch { koin.get<LegacyAgents>().retire() }
    // Only real runs set up on-device AI; the three bare koin.get() arguments are resolved from
    // the parameter types of ensure.
    if (options.fake == null) scope.launch {
        koin.get<OnDeviceAi>().ensure(koin.get(), koin.get(), koin.get(), clock)
    }
    scope.launch { koin.get<TemplateExamples>().install() }
    scope.launch { koin.get<LegacySpeakerData>().purge() }
    // Each frame is read and decoded in its own job; until that finishes, the matching window gets
    // a null saved frame.
    scope.launch {
        settingsFrame.value = WindowFrame.decode(settingsStore.get(SettingsWindowDefaults.FRAME))
    }
    scope.launch {
        barFrame.value = BarFrame.decode(settingsStore.get(BAR_FRAME))
    }
    // Side panel state and panel sizes are restored into mainWindow in the background, so the
    // first frames may show their defaults.
    scope.launch { SidePanelMemory.restore(mainWindow, settingsStore) }
    scope.launch { PanelSizeMemory.restore(mainWindow.sizes, settingsStore) }
    // collect runs for the life of scope, so every stored change to the bar preferences reaches
    // the floating bar.
    scope.launch {
        recordingDefaults.observeBar().collect { preferences ->
            barPreferences.value = preferences
        }
    }
    val uiBridge = MacUiNative.bridge()
    // The coordinator gets the recorder state, the active meeting id derived from each snapshot,
    // the windows and the bar preferences. follow points the live assistant at a meeting, and
    // announce speaks text only while VoiceOver is on.
    AppCoordinator(
        presenter.state,
        session.snapshot.map { activeMeeting(it.state) },
        windows,
        barPreferences,
        follow = { id: MeetingId?, live: Boolean -> followMeeting(liveAssistant, session, id, live) },
        announce = { text: String -> announceForVoiceOver(systemLook, uiBridge, text) },
    ).start(scope)
    // With the captions option the stored setting is followed for the life of scope; without it
    // captions are switched off once.
    scope.launch {
        if (options.captions) koin.get<RecordingDefaults>().observe().collect { session.setCaptions(it.captions) }
        else session.setCaptions(false)
    }
    scope.launch {
        koin.get<AssistantRepository>().failStreaming(EngineStrings.CANCELLED)
    }
    // Started before the plans and update menu items are added to it.
    systemLook.start(scope)
    paywall?.let { plans ->
        systemLook.plans(SubscriptionStrings.MENU) { plans.open(PaywallEntry.MENU) }
    }
    // The waitlist only replaces the plans menu when there is no paywall.
    val waitlist = if (paywall == null && koin.getOrNull<BetaMode>() != null) {
        // Both callbacks only record analytics events on the menu bar screen, one for cancel and
        // one for joining.
        WaitlistPrompt(
            onCancel = {
                analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, ElementId.CANCEL))
            },
            onWent = {
                analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, ElementId.JOIN_WAITLIST))
            },
        )
    } else {
        null
    }
    // The menu item records the click, brings the main window forward, and only then shows the
    // prompt.
    waitlist?.let { prompt ->
        systemLook.plans(BetaStrings.MENU) {
            analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, ElementId.OPEN_WAITLIST_MENU))
            windows.focusMain()
            prompt.show()
        }
    }
    // start can return null, in which case no update menu item is added; the native bridge is
    // passed as a lambda, so AppUpdates decides when to obtain it.
    val updates = AppUpdates.start(DesktopFlags.channel(), options, analytics) { UpdateNative.bridge() }
    updates?.let { checker ->
        systemLook.updates(UpdateStrings.CHECK, checker::check)
        // Updates are held while a meeting is active, as judged from the session snapshots.
        checker.holdWhile(session.snapshot.activeMeetingFlow(), scope)
    }
    // One dispatcher serves every menu bar; each window supplies its own window control and close
    // action when it dispatches, and every click is recorded through trackMenuClick.
    val dispatcher = MenuDispatcher(
        DesktopMenuActions(
            presenter, assistant, liveAssistant, notes, liveNotes, library, settings,
            mainWindow, livePanels, windows, calendar, note,
        ),
        AwtEditKeys,
        track = { id -> trackMenuClick(analytics, id) },
    )
    val shotLanguage = options.fake
    val shotDir = options.shots
    // Screenshots need both a shots folder, a fake language and the call in it. They run on the
    // main dispatcher because they drive the UI.
    if (shotDir != null && shotLanguage != null && call != null && paywall != null) scope.launch(Dispatchers.Main) {
        runMainShots(
            shotLanguage, library, mainWindow, generalChat, koin, presenter, call, windows,
            paywall, shotDir, session,
        )
    }
    // Fonts are resolved before the application starts, so the font mark measures that work.
    val family = SystemFont.resolve()
    val mono = SystemFont.mono()
    marks.add("font" to StartupReport.uptimeMs())
    // With exitProcessOnExit off, application returns when it exits instead of ending the process
    // itself. Clicking the tray icon toggles the main window, and its menu is built from the
    // windows, recorder and calendar presenters.
    application(exitProcessOnExit = false) {
        // Headless runs create no tray icon.
        if (!options.headless) Tray(
            icon = rememberVectorPainter(MacBrandMark.draw(Color.Black)),
            tooltip = APP_NAME,
            onAction = { windows.toggleMain() },
            menu = { DesktopTrayMenu(windows, presenter, calendar) },
        )
        // Every object built in main is handed over here; mainContent resolves only a few more
        // presenters itself through koin.
        mainContent(
            windows,
            liveAssistant,
            barPreferences,
            systemLook,
            presenter,
            calendar,
            library,
            note,
            onboarding,
            options,
            scope,
            session,
            koin,
            mainWindow,
            dispatcher,
            settings,
            sync,
            assistant,
            timeFormat,
            writes,
            analytics,
            insightRunner,
            insightWatcher,
            auto,
            barFrame,
            mainScreen,
            uiBridge,
            settingsStore,
            livePanels,
            settingsFrame,
            paywall,
            measurements,
            calendarSync,
            subscriptions,
            transcriptionChoice,
            runtime,
            sidebarTranslucency,
            marks,
            family,
            mono,
            writeAccess,
            readOnlyNotice,
            readOnly,
            notices,
            waitlist,
            clock,
            viewer,
            searchFocus,
            namingWatcher,
            notes,
            info,
            sentenceFix,
            noteAssistant,
            embeds,
            generalChat,
            liveViewer,
            liveNotes,
            liveInfo,
            subscriptionSettings
        )
    }
}

/** Where the floating bar's frame is kept in the settings. */
private const val BAR_FRAME = "window.bar.frame"

/**
 * Composes every app window from the AppWindows flags. The main window always stays in the
 * composition and only its visibility changes, while the bar, transcript, settings, audit and
 * measurements windows leave the composition when their flags go off, which discards whatever they
 * remembered.
 */
@Composable
private fun ApplicationScope.mainContent(
    windows: AppWindows,
    liveAssistant: AssistantPresenter,
    barPreferences: MutableStateFlow<BarPreferences>,
    systemLook: SystemLookSource,
    presenter: RecorderPresenter,
    calendar: CalendarPresenter,
    library: LibraryPresenter,
    note: NotePresenter,
    onboarding: OnboardingPresenter,
    options: LaunchOptions,
    scope: CoroutineScope,
    session: RecordingSession,
    koin: Koin,
    mainWindow: MainWindowState,
    dispatcher: MenuDispatcher,
    settings: SettingsPresenter,
    sync: SyncEngine,
    assistant: AssistantPresenter,
    timeFormat: TimeFormat,
    writes: CoroutineScope,
    analytics: Analytics,
    insightRunner: InsightRunner,
    insightWatcher: InsightWatcher,
    auto: AutoAgents,
    barFrame: MutableStateFlow<BarFrame?>,
    mainScreen: MutableState<ScreenArea?>,
    uiBridge: UiBridge?,
    settingsStore: SettingsStore,
    livePanels: TranscriptPanels,
    settingsFrame: MutableStateFlow<WindowFrame?>,
    paywall: PaywallPresenter?,
    measurements: Measurements,
    calendarSync: CalendarSync,
    subscriptions: Subscriptions?,
    transcriptionChoice: TranscriptionChoice,
    runtime: SpeechRuntime,
    sidebarTranslucency: SidebarTranslucency,
    marks: MutableList<Pair<String, Long>>,
    family: FontFamily,
    mono: FontFamily,
    writeAccess: WriteAccess,
    readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)?,
    readOnly: ReadOnlyPresenter?,
    notices: NoticePresenter?,
    waitlist: WaitlistPrompt?,
    clock: WallClock,
    viewer: MeetingViewer,
    searchFocus: FocusRequester,
    naming: NamingWatcher,
    notes: NotesPresenter,
    info: MeetingInfoPresenter,
    sentenceFix: SentenceFix,
    noteAssistant: NoteAssistant,
    embeds: TranscriptEmbeds,
    generalChat: GeneralChat,
    liveViewer: MeetingViewer,
    liveNotes: NotesPresenter,
    liveInfo: MeetingInfoPresenter,
    subscriptionSettings: SubscriptionSettingsPresenter?
) {
    // Values read through by are read here, so a change recomposes mainContent; those kept as
    // State objects are handed down, so the composables that read value do the recomposing.
    val settingsState by windows.settings.collectAsState()
    val auditState by windows.audit.collectAsState()
    val auditFocusState by windows.auditFocus.collectAsState()
    val settingsFocusState by windows.settingsFocus.collectAsState()
    val measurementsState by windows.measurements.collectAsState()
    val barState = windows.bar.collectAsState()
    val barTypingState by windows.barTyping.collectAsState()
    val mainFocusState = windows.mainFocus.collectAsState()
    val mainState by windows.main.collectAsState()
    val assistants = liveAssistant.state.collectAsState()
    val transcriptState = windows.transcript.collectAsState()
    val barPrefs = barPreferences.collectAsState()
    val glass = systemLook.look.collectAsState()
    val recorderState = presenter.state.collectAsState()
    val calendarState = calendar.state.collectAsState()
    // Reading value here makes mainContent recompose on any library state change, not only a
    // change of page.
    val openLibraryPage = library.state.collectAsState().value.page
    val noteState = note.state.collectAsState()
    val atOnboarding = onboarding.state.collectAsState().value.visible
    // Remembered so observeEnabled is called once; collectAsState gives false until the flow first
    // emits.
    val voiceEnabled = remember { koin.get<VoiceProfiles>().observeEnabled() }
    val enabled = voiceEnabled.collectAsState(false).value

    // Fake runs open centered at FakeMode.WINDOW; real runs open at 1100 by 720 dp wherever the
    // platform places them.
    val mainWindowState = if (options.fake != null) {
        rememberWindowState(position = WindowPosition.Aligned(Alignment.Center), size = FakeMode.WINDOW)
    } else {
        rememberWindowState(size = DpSize(1100.dp, 720.dp))
    }
    // The quit work runs on scope: the session is stopped and released before the application
    // ends.
    val quit: () -> Job = {
        scope.launch(block = quitSession(session, this@mainContent))
    }
    // windows.closeMain decides whether closing the main window ends the app; only a true result
    // launches the quit work.
    val closeMainWindow: () -> Unit = {
        if (windows.closeMain()) {
            quit()
        }
    }
    // While the recorder is preparing, its ask and setup steps are closed first, then the
    // transcript window.
    val closeTranscriptWindow: () -> Unit = {
        if (presenter.state.value.preparing) {
            presenter.closeAsk()
            presenter.closeSetup()
        }
        windows.closeTranscript()
    }

    // Points the chat commands at this composition for its life and clears them on dispose. The
    // lambdas and window state it receives are those from the first composition.
    DisposableEffect(Unit) {
        bindCommandTarget(
            koin, library, mainWindow, timeFormat, settings, writes, presenter,
            mainWindowState, closeMainWindow, dispatcher, windows, sync, assistant
        )
    }

    // Registers the system menu handlers once. It is cancelled when this composition leaves.
    LaunchedEffect(Unit) {
        registerDesktopHandlers(analytics, windows, settings, quit)
    }

    // Hiding the main window only changes visible, so its composition and remembered state last
    // until it is shown again.
    Window(
        visible = mainState.visible,
        onCloseRequest = { closeMainWindow() },
        title = APP_NAME,
        state = mainWindowState
    ) {
        MainWindowContent(
            mainState = mainWindowState,
            dispatcher = dispatcher,
            closeMain = closeMainWindow,
            koin = koin,
            sync = sync,
            calendarSync = calendarSync,
            subscriptions = subscriptions,
            scope = scope,
            mainFocus = mainFocusState,
            transcriptionChoice = transcriptionChoice,
            runtime = runtime,
            sidebarTranslucency = sidebarTranslucency,
            onboarding = onboarding,
            library = library,
            marks = marks,
            measurements = measurements,
            options = options,
            applicationScope = this@mainContent,
            family = family,
            mono = mono,
            analytics = analytics,
            writes = writes,
            writeAccess = writeAccess,
            readOnlyNotice = readOnlyNotice,
            mainWindow = mainWindow,
            onboardingVisible = atOnboarding,
            livePanels = livePanels,
            note = note,
            openPage = openLibraryPage,
            recorderState = recorderState,
            calendarState = calendarState,
            bar = barState,
            noteState = noteState,
            mainScreen = mainScreen,
            look = glass,
            readOnly = readOnly,
            notices = notices,
            timeFormat = timeFormat,
            paywall = paywall,
            waitlist = waitlist,
            settings = settings,
            windows = windows,
            clock = clock,
            presenter = presenter,
            session = session,
            viewer = viewer,
            searchFocus = searchFocus,
            assistant = assistant,
            naming = naming,
            auto = auto,
            notes = notes,
            info = info,
            sentenceFix = sentenceFix,
            noteAssistant = noteAssistant,
            embeds = embeds,
            calendar = calendar,
            generalChat = generalChat,
            recognizeVoices = enabled,
            transcript = transcriptState,
        )
    }

    // The bar's remembered values, including the preview baseline and its action objects, are
    // dropped whenever the bar hides and rebuilt when it opens again.
    if (barState.value.visible) {
        // Collected only while the bar is open; the bar's meeting id is taken from the current
        // recording state.
        val assistantSession = session.snapshot.collectAsState()
        val barMeetingId = activeMeeting(assistantSession.value.state)
        // BarAssistants limits the cards to the bar's meeting, so cards of other meetings never
        // reach the preview.
        val cards = BarAssistants.cards(assistants.value, barMeetingId)
        // Highest card id when the bar opened; only newer cards are offered as a preview.
        val previewBaseline = remember { mutableStateOf(cards.maxOfOrNull { it.id } ?: 0L) }
        // Example: cards with ids 3 and 7 at opening give a baseline of 7, so only a later card
        // such as id 9 can become the preview; with no cards at opening the baseline is 0.
        val preview = BarPreview.pick(cards, previewBaseline.value)
        val insightState = insightRunner.state.collectAsState()
        val watcher = insightWatcher.state.collectAsState()
        val autoStatus = auto.status.collectAsState()
        // Starts at 0 and takes the value the bar reports through onMenuSpace; it feeds the height
        // calculation below, so each report can resize the bar window.
        val contentMenu = remember { mutableStateOf(0) }
        // Remembered without keys, so these lambdas are built once per bar opening. The insights
        // toggle reads insightWatcher.state.value when invoked, so it acts on the current paused
        // flag rather than the value captured at creation.
        val barActions = remember {
            RecorderBarActions(
                presenter = presenter,
                onHide = hideBarRef(windows),
                onTranscript = toggleTranscriptRef(windows),
                onOpenApp = windows::focusMain,
                onTyping = { typing -> onBarTypingChanged(windows, typing) },
                onToggleInsights = {
                    if (insightWatcher.state.value.paused) insightWatcher.resume() else insightWatcher.pause()
                },
                onAuto = autoAgentsToggleRef(auto),
            )
        }
        // Built once per bar opening; when the assistant asks for a provider, the providers
        // section is selected and then settings opens on it.
        val barAssistantActions = remember {
            PresenterAssistantActions(liveAssistant) {
                settings.select(SettingsSection.PROVIDERS)
                windows.openSettings()
            }
        }
        // The bar height depends on the line count, whether the feed is shown, whether a preview
        // exists, the height last reported by onMenuSpace (0 until reported), and whether
        // auto-stop is set. Changing any of these resizes the bar. In onFrame, the new frame is
        // applied in memory at once and written to settings asynchronously on scope.
        BarWindow(barFrame.value, mainScreen.value, height = FloatingBarLayout.height(
            lines = barPrefs.value.lines,
            transcript = barState.value.transcript,
            preview = preview != null,
            menu = contentMenu.value,
            autoStop = recorderState.value.autoStop != null
        ), focusable = barTypingState, bridge = uiBridge, onFrame = {
            onBarFrameChanged(barFrame, scope, settingsStore, it)
        }) {
            barWindowContent(
                family, glass, mono, analytics, writes, writeAccess, readOnlyNotice, barActions,
                barMeetingId, barAssistantActions, preview, presenter, recorderState, assistantSession,
                barState, barPrefs, assistants, insightState, watcher, previewBaseline, contentMenu,
                autoStatus, this,
            )
        }
    }

    // Composed only while the transcript flag is open; closing it discards the window and
    // everything it remembered. The constant key gives the window its own composition group.
    if (transcriptState.value.open) key(TranscriptScope.NAME) {
        TranscriptWindow(
            title = TranscriptLayoutStrings.WINDOW,
            focusRequests = transcriptState.value.requests,
            onClose = closeTranscriptWindow,
            menuBar = { state ->
                transcriptMenuBar(
                    dispatcher, closeTranscriptWindow, mainWindow, atOnboarding, livePanels, options,
                    note, openLibraryPage, recorderState, calendarState, barState, noteState, this, state,
                )
            },
            widened = livePanels.panel != null && transcriptState.value.meetingId != null,
            panelWidth = mainWindow.sizes.sidePanel,
        ) { titleBand ->
            // Receives the live* viewer, notes, info and assistant presenters, not the ones
            // passed to the main window.
            ThemedContent(
                family, mono, analytics, writes, writeAccess, readOnlyNotice, glass,
                presenter, session, liveViewer, timeFormat, liveAssistant, embeds,
                naming, sentenceFix, auto, settings, windows, library, liveNotes, liveInfo,
                livePanels, mainWindow, enabled, transcriptState, titleBand,
            )
        }
    }

    if (settingsState) {
        // Keyed on windows, so the same close lambda is reused across recompositions.
        val closeSettings = remember(windows) { { windows.settings.value = false } }
        // The saved frame may still be null here if its load from the store has not finished.
        SettingsWindow(
            saved = settingsFrame.value,
            bridge = uiBridge,
            focusRequests = settingsFocusState,
            onClose = closeSettings,
            onFrame = { f -> bindSettingsFrame(settingsFrame, scope, settingsStore, f) },
            menuBar = { state ->
                SettingsMenuBar(
                    dispatcher, windows, mainWindow, atOnboarding, livePanels, options, note,
                    openLibraryPage, recorderState, calendarState, barState, noteState, state, this,
                )
            },
        ) { titleBar, translucent ->
            mainThemeHost(
                family, mono, analytics, writes, writeAccess, readOnlyNotice, glass, settings, koin,
                timeFormat, subscriptionSettings, titleBar, translucent,
            )
        }
    }

    // Shared by the editor, plans, audit and measurements windows: each passes its own window
    // scope, state and close action, and all get menus without the live, fixed-width or main
    // flags.
    val windowMenuBar: @Composable (FrameWindowScope, WindowState, () -> Unit) -> Unit = { window, state, onClose ->
        menuBarHost(
            dispatcher, mainWindow, atOnboarding, livePanels, options, note, openLibraryPage,
            recorderState, calendarState, barState, noteState, window, state, onClose,
        )
    }
    // Wraps any window's content in AppTheme with the current system look.
    val windowTheme: @Composable (@Composable () -> Unit) -> Unit = { content ->
        contentHost(family, mono, analytics, writes, writeAccess, readOnlyNotice, glass, content)
    }

    // The last lambda lets the editor windows open settings on the providers section.
    SettingsEditorWindows(
        koin.get<CustomizationsPresenter>(),
        koin.get<NoteTemplatesPresenter>(),
        koin.get<MemoryPresenter>(),
        koin.get<AgentsPresenter>(),
        {
            settings.select(SettingsSection.PROVIDERS)
            windows.openSettings()
        },
        windowMenuBar,
        windowTheme
    )

    // Composed only when a paywall presenter exists; the time source is remembered per clock.
    if (paywall != null) {
        PlansWindow(
            presenter = paywall,
            timeZone = timeFormat.timeZone,
            now = remember(clock) { clock::epochMillis },
            menuBar = { state, onClose -> windowMenuBar(this, state, onClose) },
            theme = windowTheme,
        )
    }
    // Composed only while auditState is true; its close lambda just clears that flag, which
    // removes the window.
    if (auditState) {
        AuditWindow(
            browser = koin.get<AuditBrowser>(),
            timeFormat = timeFormat,
            focusRequests = auditFocusState,
            onClose = remember(windows) { { windows.audit.value = false } },
            menuBar = windowMenuBar,
            theme = windowTheme,
            chat = koin.get<AuditChatPresenter>(),
            copy = remember(koin) { { text -> meetingCopy(koin, text) } },
            folders = koin.get<FolderMemoryBrowser>(),
        )
    }
    // Needs both the dev option and the measurements flag.
    if (options.dev && measurementsState) {
        MeasurementsWindow(
            measurements = measurements,
            probe = koin.get<ProcessProbe>(),
            onClose = remember(windows) { { windows.measurements.value = false } },
            menuBar = windowMenuBar,
            theme = windowTheme
        )
    }
}

/**
 * Every window's content passes through here, so analytics, the write scope, write access and the
 * read-only notice reach all of it as composition locals.
 */
@Composable
private fun AppTheme(
    family: FontFamily,
    look: SystemLook?,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    access: WriteAccess,
    notice: (@Composable (WriteAction, Modifier) -> Unit)?,
    content: @Composable () -> Unit
) {
    SystemMacTheme(family = family, look = look, mono = mono) {
        CompositionLocalProvider(
            LocalAnalytics provides analytics,
            LocalWriteScope provides writes,
            LocalWriteAccess provides access,
            LocalReadOnlyNotice provides notice,
            content = content
        )
    }
}

/** Arma los menús de la app a partir del estado de la ventana. */
private fun buildMenus(
  mainWindow: MainWindowState,
  onboardingVisible: Boolean,
  livePanels: TranscriptPanels,
  options: LaunchOptions,
  note: NotePresenter,
  openPage: Long?,
  recorderState: State<RecorderUiState>,
  calendarState: State<CalendarUiState>,
  bar: State<BarVisibility>,
  noteState: State<NoteUiState>,
  state: WindowState,
  fixedWidth: Boolean = false,
  live: Boolean = false,
  main: Boolean = false,
): List<MenuSpec> = AppMenus.build(
  AppMenuState(
    recorderState.value.phase,
    mainWindow.meeting,
    onboardingVisible,
    mainWindow.sidebarVisible,
    when {
      // Con el calendario abierto (y sin grabación en curso) manda su panel.
      !live && calendarState.value.open -> calendarState.value.panel
      // For the transcript window the info flag follows livePanels, otherwise mainWindow's panel.
      // Example: live false, calendar closed and mainWindow.panel INFO give true; with the
      // calendar open the calendar's panel value is used instead.
      live -> livePanels.panel == SidePanel.INFO
      else -> mainWindow.panel == SidePanel.INFO
    },
    when {
      // Unlike info, the notes flag has no calendar branch, so it follows the panel even while the
      // calendar is open.
      live -> livePanels.panel == SidePanel.NOTES
      else -> mainWindow.panel == SidePanel.NOTES
    },
    state.placement == WindowPlacement.Fullscreen,
    options.dev,
    fixedWidth,
    bar.value.visible,
    calendarState.value.available && !live && !fixedWidth,
    calendarState.value.open && !live && !fixedWidth,
    // Imprimir y exportar solo sobre una nota abierta en la ventana principal.
    main && note.canPrint && openPage != null &&
      !calendarState.value.open &&
      noteState.value.printable,
    main && note.canExport && openPage != null &&
      !calendarState.value.open &&
      noteState.value.printable,
  ),
)

/** Despacha un comando de menú con el control de esta ventana; `close` la cierra. */
private fun dispatchCommand(
  dispatcher: MenuDispatcher,
  command: MenuCommand,
  state: WindowState,
  live: Boolean = false,
  close: () -> Unit,
) = dispatcher.dispatch(command, ComposeWindowControl(state, close), live)

/** Carga en Koin los módulos compartidos más el módulo del desktop. */
@Suppress("LongParameterList")
private fun configureKoin(
  directories: AppDirectories,
  options: LaunchOptions,
  protection: DataProtection,
  call: FakeCall?,
  koin: KoinApplication,
) {
  // The desktop module gets the dev flag, the data protection, whether a fake language is set, and
  // the fake call, which is null outside screenshot runs.
  koin.modules(
    sharedModules +
      desktopModule(
        directories,
        options.dev,
        protection,
        options.fake != null,
        call,
      ),
  )
}

/** El aviso de solo lectura para una acción de escritura. */
@Composable
private fun readOnlyNotice(gate: ReadOnlyPresenter, action: WriteAction, modifier: Modifier) =
  ReadOnlyNotice(gate, action, modifier)

/**
 * Asks the assistant to follow [id]; while [live], it reads the elapsed time
 * from the recording session.
 */
private fun followMeeting(liveAssistant: AssistantPresenter, session: RecordingSession, id: MeetingId?, live: Boolean) {
    // When live, the lambda reads elapsedMs at each call, so the assistant sees the current
    // elapsed time rather than one fixed now; otherwise it gets null.
    liveAssistant.follow(id, if (live) { { session.snapshot.value.elapsedMs } } else null)
}

// Announces text only while VoiceOver is on.
private fun announceForVoiceOver(systemLook: SystemLookSource, uiBridge: UiBridge?, text: String) {
    // A null look or null accessibility counts as VoiceOver off, and a null bridge makes the call
    // do nothing.
    if (systemLook.look.value?.accessibility?.voiceOver == true) {
        uiBridge?.announce(text)
    }
}

/**
 * Every menu click is recorded as a button click on the menu bar screen, keyed by the item's
 * element id.
 */
private fun trackMenuClick(analytics: Analytics, id: ElementId) {
    analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, id))
}

// === Menu bar ===============================================================

private fun handleLauncherMenuCommand(mainState: WindowState, closeMain: () -> Unit, dispatcher: MenuDispatcher, command: MenuCommand) {
    // Commands arriving through the chat target act on the main window, and their close action
    // runs closeMain.
    dispatchCommand(dispatcher, command, mainState) { closeMain() }
}

/**
 * A null section opens settings without changing the selected section.
 */
private fun onSettingsRequested(settings: SettingsPresenter, windows: AppWindows, section: SettingsSection?) {
    if (section != null) {
        settings.select(section)
    }
    windows.openSettings()
}

private fun onTranscriptAction(assistant: AssistantPresenter, id: MeetingId, copy: Boolean) {
    // copy true copies the transcript; false exports it.
    if (copy) {
        assistant.copyTranscript(id)
    } else {
        assistant.exportTranscript(id)
    }
}

// Points the chat commands at the desktop app for as long as the effect lives.
private fun DisposableEffectScope.bindCommandTarget(
    koin: Koin,
    library: LibraryPresenter,
    mainWindow: MainWindowState,
    timeFormat: TimeFormat,
    settings: SettingsPresenter,
    writes: CoroutineScope,
    presenter: RecorderPresenter,
    mainState: WindowState,
    closeMain: () -> Unit,
    dispatcher: MenuDispatcher,
    windows: AppWindows,
    sync: SyncEngine,
    assistant: AssistantPresenter,
): DisposableEffectResult {
    // The target bundles the library, main window, recorder phase, main-window command route,
    // settings opener, sync request, transcript action and setting commands; chat commands reach
    // the app only while it is set.
    val commands = koin.get<ChatCommands>()
    commands.target = DesktopCommandTarget(
        library,
        mainWindow,
        { presenter.state.value.phase },
        { command: MenuCommand -> handleLauncherMenuCommand(mainState, closeMain, dispatcher, command) },
        { section: SettingsSection? -> onSettingsRequested(settings, windows, section) },
        {
            // Requests a sync only when syncing is enabled.
            val enabled = sync.status.value.enabled
            // The returned flag tells the caller whether a sync was requested; with sync disabled
            // nothing is requested and false is returned.
            if (enabled) {
                sync.request()
            }
            enabled
        },
        { id: MeetingId, copy: Boolean -> onTranscriptAction(assistant, id, copy) },
        timeFormat,
        SettingCommands(
            PresenterSettings(
                settings,
                koin.get<RecordingSettingsPresenter>(),
                koin.get<SpeechModelsPresenter>(),
                koin.get<UserMemory>(),
                writes,
            ),
        ),
    )
    // Clearing on dispose leaves the chat commands with no target once this composition is gone.
    return onDispose { commands.target = null }
}

// Records the startup measurements; a startup-only launch prints the report line and stops.
private fun reportStartup(
    marks: List<Pair<String, Long>>,
    titleBar: WindowDecorations.CustomTitleBar?,
    measurements: Measurements,
    options: LaunchOptions,
    uiScope: CoroutineScope,
    onboardingState: State<OnboardingUiState>,
    applicationScope: ApplicationScope,
    speechRuntime: SpeechRuntime,
) {
    // The label is onboarding when onboarding is visible at report time, else main. toList copies
    // marks, so later appends do not change the report.
    val report = StartupReport.now(
        if (onboardingState.value.visible) "onboarding" else "main",
        marks.toList(),
        titleBar = titleBar != null,
    )
    // Each entry of report.marks becomes a key with an _ms suffix; for example a mark named vault
    // is recorded as vault_ms, next to the jvm_ms, cds and screen values.
    measurements.record(
        MeasureStage.STARTUP,
        report.ms,
        *(listOf("jvm_ms" to report.jvmMs, "cds" to report.cds, "screen" to report.screen) +
            report.marks.map { (name, ms) -> "${name}_ms" to ms }).toTypedArray(),
    )
    // The report line is printed first, then the exit waits for the speech runtime on the UI
    // scope.
    if (options.startupOnly) {
        printNow(report.line() + "\n")
        // The app exits once the speech runtime is ready, or after a bounded wait.
        uiScope.launch {
            exitWhenSpeechReady(applicationScope, speechRuntime)
        }
    }
}

@Composable
private fun mainWindowBanner(gate: ReadOnlyPresenter, notices: NoticePresenter?, timeFormat: TimeFormat) {
    // The banner gets the read-only gate, the optional notices and the time zone of timeFormat.
    WindowBanner(gate, notices, timeFormat.timeZone)
}

private fun onProviderPicked(settings: SettingsPresenter, onboarding: OnboardingPresenter, windows: AppWindows, slot: ProviderSlot) {
    // On-device slots are added right away; others are added once onboarding
    // hands over, with Settings opened.
    if (slot.kind.onDevice) {
        settings.startAdd(slot)
    } else {
        onboarding.connectLater {
            settings.startAdd(slot)
            windows.openSettings()
        }
    }
}

@Composable
private fun providerPicker(settings: SettingsPresenter, onboarding: OnboardingPresenter, windows: AppWindows) {
    // Collected here so the picker recomposes when the stored connections change.
    val settingsState = settings.state.collectAsState()
    ProviderPicker(
        settings.slots,
        connections = settingsState.value.connections,
        onPick = { slot -> onProviderPicked(settings, onboarding, windows, slot) },
    )
}

/**
 * Paywall pane with a fixed app name, shown in the time zone of [timeFormat] and reading
 * the current time from [clock].
 */
@Composable
private fun PaywallSection(
    presenter: PaywallPresenter,
    timeFormat: TimeFormat,
    clock: WallClock,
) {
    // The app name is hardcoded here.
    //
    // remember() keys the function reference on `clock`, so it is only rebuilt when the
    // clock instance changes.
    PaywallPane(
        presenter,
        APP_NAME,
        timeFormat.timeZone,
        remember(clock) { clock::epochMillis },
    )
}

/**
 * A single column for the sidebar's agenda: the ongoing-transcript row first, then the
 * agenda below it.
 */
@Composable
private fun ScheduleColumn(
    koin: Koin,
    calendar: CalendarPresenter,
    timeFormat: TimeFormat,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Resolved by type from Koin's root scope rather than held as a stored instance.
        OngoingTranscriptRow(presenter = koin.get<OngoingTranscriptPresenter>())
        // The agenda presenter is also looked up on every run of this composable, while the
        // calendar and time format come from the caller.
        AgendaGroup(presenter = koin.get<AgendaPresenter>(), calendar = calendar, format = timeFormat)
    }
}

/** Focuses the audit browser on [source] and opens the audit view. */
private fun focusAudit(
    koin: Koin,
    windows: AppWindows,
    source: String,
) {
    // Focus is set before the window opens, so the browser already points at the source when it
    // appears.
    koin.get<AuditBrowser>().focus(source = source)
    windows.openAudit()
}

/**
 * Descendants read LocalWindowNotice and get null unless readOnly is non-null. When it is set,
 * they get a composable that renders the read-only banner with the shared notices and time format.
 */
@Composable
@Suppress("LongParameterList")
private fun mainProvidedContent(
    readOnly: ReadOnlyPresenter?,
    notices: NoticePresenter?,
    timeFormat: TimeFormat,
    titleBar: WindowDecorations.CustomTitleBar?,
    onboarding: OnboardingPresenter,
    paywall: PaywallPresenter?,
    waitlist: WaitlistPrompt?,
    settings: SettingsPresenter,
    windows: AppWindows,
    clock: WallClock,
    koin: Koin,
    presenter: RecorderPresenter,
    session: RecordingSession,
    library: LibraryPresenter,
    viewer: MeetingViewer,
    searchFocus: FocusRequester,
    assistant: AssistantPresenter,
    mainWindow: MainWindowState,
    naming: NamingWatcher,
    auto: AutoAgents,
    notes: NotesPresenter,
    info: MeetingInfoPresenter,
    sentenceFix: SentenceFix,
    note: NotePresenter,
    noteAssistant: NoteAssistant,
    embeds: TranscriptEmbeds,
    calendar: CalendarPresenter,
    generalChat: GeneralChat,
    recognizeVoices: Boolean,
    translucentState: State<Boolean>,
    barState: State<BarVisibility>,
    transcriptState: State<TranscriptVisibility>,
) =
CompositionLocalProvider(LocalWindowNotice provides
                readOnly?.let { gate -> @Composable { mainWindowBanner(gate, notices, timeFormat) } }) {
            // Arguments are positional, in mainWindowContent's parameter order rather than this
            // function's own.
            mainWindowContent(
                titleBar, onboarding, paywall, waitlist, readOnly, settings,
                windows, timeFormat, clock, koin, presenter, session, library,
                viewer, searchFocus, assistant, mainWindow, naming, auto,
                notes, info, sentenceFix, note, noteAssistant, embeds,
                calendar, generalChat, recognizeVoices, translucentState,
                barState, transcriptState,
            )
        }

@Composable
@Suppress("LongParameterList")
private fun mainWindowContent(
    titleBar: WindowDecorations.CustomTitleBar?,
    onboarding: OnboardingPresenter,
    paywall: PaywallPresenter?,
    waitlist: WaitlistPrompt?,
    readOnly: ReadOnlyPresenter?,
    settings: SettingsPresenter,
    windows: AppWindows,
    timeFormat: TimeFormat,
    clock: WallClock,
    koin: Koin,
    presenter: RecorderPresenter,
    session: RecordingSession,
    library: LibraryPresenter,
    viewer: MeetingViewer,
    searchFocus: FocusRequester,
    assistant: AssistantPresenter,
    mainWindow: MainWindowState,
    naming: NamingWatcher,
    auto: AutoAgents,
    notes: NotesPresenter,
    info: MeetingInfoPresenter,
    sentenceFix: SentenceFix,
    note: NotePresenter,
    noteAssistant: NoteAssistant,
    embeds: TranscriptEmbeds,
    calendar: CalendarPresenter,
    generalChat: GeneralChat,
    recognizeVoices: Boolean,
    translucentState: State<Boolean>,
    barState: State<BarVisibility>,
    transcriptState: State<TranscriptVisibility>,
) =
Box(Modifier.fillMaxSize().titleBarHitTest(titleBar)) {
            // AppRoot gets the onboarding presenter, the provider picker and, only when a paywall
            // exists, the paywall section; the app content goes in the last lambda.
            AppRoot(
                onboarding,
                { providerPicker(settings, onboarding, windows) },
                paywall?.let { @Composable { PaywallSection(it, timeFormat, clock) } },
            ) {
                appContent(
                    titleBar, windows, koin, presenter, session, library,
                    viewer, timeFormat, searchFocus, assistant, settings,
                    mainWindow, naming, auto, notes, info, sentenceFix, note,
                    noteAssistant, embeds, calendar, generalChat,
                    recognizeVoices, translucentState, barState,
                    transcriptState,
                )
            }
            // Drawn after AppRoot in the same Box, so the waitlist alert sits above the app
            // content.
            waitlist?.let { WaitlistAlert(it) }
            // Read-only accounts get the plans overlay on top of the app.
            readOnly?.let {
                // Drawn last in the Box, so the balloon sits above both the app and any waitlist
                // alert.
                TrackedScreen(ScreenId.PLANS, viewed = false) {
                    // The overlay places itself within this full-size Box rather than within its
                    // own bounds.
                    blockedBalloon(it)
                }
            }
        }

private fun onBarTypingChanged(windows: AppWindows, value: Boolean) {
    // mainContent passes this flag as the bar window's focusable argument, so the bar window is
    // focusable only while typing.
    windows.barTyping.value = value
}

private fun onBarFrameChanged(
    barFrame: MutableStateFlow<BarFrame?>,
    scope: CoroutineScope,
    settingsStore: SettingsStore,
    frame: BarFrame,
) {
    // The in-memory frame updates at once so the bar window follows it; the store write runs later
    // on scope.
    barFrame.value = frame
    scope.launch { settingsStore.set(BAR_FRAME, frame.encode()) }
}

/*
 * Content of the floating bar window: the themed command bar inside a draggable area that fills
 * the whole window.
 */
@Composable
private fun barWindowContent(
    family: FontFamily,
    lookState: State<SystemLook?>,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)?,
    barActions: RecorderBarActions,
    liveMeeting: MeetingId?,
    barAssistantActions: PresenterAssistantActions,
    preview: AssistantCard?,
    presenter: RecorderPresenter,
    recorderState: State<RecorderUiState>,
    liveState: State<SessionSnapshot>,
    barState: State<BarVisibility>,
    barLookState: State<BarPreferences>,
    assistantState: State<AssistantUiState>,
    insightAvailabilityState: State<InsightAvailability>,
    insightLiveState: State<InsightLive>,
    previewAfter: MutableState<Long>,
    menuSpace: MutableState<Int>,
    autoStatusState: State<AutoStatus?>,
    barWindow: FrameWindowScope,
) {
    // The bar is given State objects rather than values, so their reads happen inside the bar
    // window's composition and a change recomposes only there.
    AppTheme(
        family = family,
        look = lookState.value,
        mono = mono,
        analytics = analytics,
        writes = writes,
        access = writeAccess,
        notice = readOnlyNotice,
    ) {
        // The draggable area covers the whole window, so the bar window can be moved by dragging
        // within it.
        barWindow.WindowDraggableArea(Modifier.fillMaxSize()) {
            // Example for onDismissPreview: dismissing a preview with id 9 raises the baseline to
            // 9, so that card and older ones are no longer offered.
            FloatingBar(
                recording = BarRecordings.of(recorderState.value),
                actions = barActions,
                sentences = liveState.value.sentences,
                transcript = barState.value.transcript,
                lines = barLookState.value.lines,
                opacity = barLookState.value.opacity,
                assistant = BarAssistants.of(
                    state = assistantState.value,
                    live = liveMeeting,
                    insights = BarAssistants.insights(
                        availability = insightAvailabilityState.value,
                        live = insightLiveState.value,
                    ),
                ),
                assistantActions = barAssistantActions,
                preview = preview,
                // Callbacks are remembered so they stay the same instance across recompositions.
                onDismissPreview = remember(preview) {
                    { preview?.let { previewAfter.value = it.id } }
                },
                onMenuSpace = remember { { width: Int -> menuSpace.value = width } },
                status = autoStatusState.value,
                autoStop = recorderState.value.autoStop,
                onPresenterAction = remember(presenter) { presenter::keepRecording },
            )
        }
    }
}

/*
 * Menu bar of the transcript window. Its commands are dispatched as live ones and close the
 * transcript window through [closeTranscript].
 */
@Composable
private fun transcriptMenuBar(
    dispatcher: MenuDispatcher,
    closeTranscript: () -> Unit,
    mainWindow: MainWindowState,
    onboardingVisible: Boolean,
    livePanels: TranscriptPanels,
    options: LaunchOptions,
    note: NotePresenter,
    openPage: Long?,
    recorderState: State<RecorderUiState>,
    calendarState: State<CalendarUiState>,
    barState: State<BarVisibility>,
    noteState: State<NoteUiState>,
    transcriptWindow: FrameWindowScope,
    state: WindowState,
) {
    // live true makes the info and notes flags follow livePanels and hides the calendar items;
    // main stays false, so print and export are off.
    val menus = buildMenus(
        mainWindow,
        onboardingVisible,
        livePanels,
        options,
        note,
        openPage,
        recorderState,
        calendarState,
        barState,
        noteState,
        state,
        live = true,
    )
    // Each command is dispatched as live, with the transcript window's state and a close action
    // that closes the transcript window.
    transcriptWindow.AppMenuBar(
        menus,
        remember(dispatcher, state, closeTranscript) {
            { menuCommand: MenuCommand ->
                dispatchCommand(dispatcher, menuCommand, state, true) { closeTranscript() }
            }
        },
    )
}

/**
 * The same session is passed as both control and corrections, so edits are applied to the
 * recording on screen. The AI settings action selects the providers section before opening the
 * settings window, so the window opens on that section.
 */
@Composable
private fun TranscriptContent(
    recorder: RecorderPresenter, viewedRecording: RecordingSession,
    viewedSession: MeetingViewer, timeFormat: TimeFormat, aiSidebar: AssistantPresenter,
    embeds: TranscriptEmbeds, railTop: Dp,
    naming: NamingWatcher?, sentenceFix: SentenceFix?, autoAgents: AutoAgents,
    settings: SettingsPresenter, windows: AppWindows,
    library: LibraryPresenter, notes: NotesPresenter,
    meetingInfo: MeetingInfoPresenter,
    panels: TranscriptPanels, window: MainWindowState, recognizeVoices: Boolean,
    transcript: TranscriptVisibility,
) = TranscriptLayout(
    target = transcript.meetingId,
    recorder = recorder,
    control = viewedRecording,
    corrections = viewedRecording,
    viewer = viewedSession,
    timeFormat = timeFormat,
    assistant = aiSidebar,
    embeds = embeds,
    titleBarInset = railTop,
    naming = naming,
    sentenceFix = sentenceFix,
    auto = autoAgents,
    openSettings = { settings.select(SettingsSection.PROVIDERS); windows.openSettings() },
    onRename = library::rename,
    notes = notes,
    details = meetingInfo,
    panels = panels,
    sizes = window.sizes,
    recognizeVoices = recognizeVoices,
)

/**
 * Reads systemLook inside this call, so a change of look recomposes the transcript content here
 * rather than in mainContent.
 */
@Composable
private fun ThemedContent(
    font: FontFamily,
    fontMono: FontFamily,
    analytics: Analytics,
    appScope: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)?,
    systemLook: State<SystemLook?>,
    recorder: RecorderPresenter, viewedRecording: RecordingSession,
    viewedSession: MeetingViewer, timeFormat: TimeFormat, aiSidebar: AssistantPresenter,
    embeds: TranscriptEmbeds,
    naming: NamingWatcher?, sentenceFix: SentenceFix?, autoAgents: AutoAgents,
    settings: SettingsPresenter, windows: AppWindows,
    library: LibraryPresenter, notes: NotesPresenter,
    meetingInfo: MeetingInfoPresenter,
    panels: TranscriptPanels, window: MainWindowState, recognizeVoices: Boolean,
    transcript: State<TranscriptVisibility>,
    railTop: Dp,
) = AppTheme(
    family = font, look = systemLook.value, mono = fontMono, analytics = analytics,
    writes = appScope,
    access = writeAccess, notice = readOnlyNotice,
) {
    // transcript.value is read inside the themed content, so a visibility change recomposes only
    // this part.
    TranscriptContent(
        recorder, viewedRecording, viewedSession, timeFormat, aiSidebar, embeds, railTop,
        naming, sentenceFix, autoAgents, settings, windows, library, notes, meetingInfo,
        panels, window, recognizeVoices, transcript.value
    )
}

/**
 * Record [frame] as the settings window's current frame and persist it through
 * [settingsStore] in the background.
 */
private fun bindSettingsFrame(
    settingsFrame: MutableStateFlow<WindowFrame?>,
    scope: CoroutineScope,
    settingsStore: SettingsStore,
    frame: WindowFrame,
) {
    // Memory first, so the window uses the new frame at once; the store write runs later on scope.
    settingsFrame.value = frame
    scope.launch { saveWindowFrame(settingsStore, frame) }
}

/** Runs [command] through [dispatchCommand], with an action that closes the settings window. */
private fun menuCommandHandler(
    windows: AppWindows,
    dispatcher: MenuDispatcher,
    window: WindowState,
    command: MenuCommand,
) {
    // A settings menu close only clears the settings flag, which removes the window from
    // composition.
    dispatchCommand(dispatcher, command, window) { windows.settings.value = false }
}

/** The settings window's menu bar, built from the shared menus for [windowState]. */
@Composable
private fun SettingsMenuBar(
    dispatcher: MenuDispatcher,
    windows: AppWindows,
    mainWindow: MainWindowState,
    onboardingVisible: Boolean,
    panels: TranscriptPanels,
    options: LaunchOptions,
    note: NotePresenter,
    openPage: Long?,
    recorderState: State<RecorderUiState>,
    calendarState: State<CalendarUiState>,
    bar: State<BarVisibility>,
    noteState: State<NoteUiState>,
    windowState: WindowState,
    window: FrameWindowScope,
) {
    // The trailing true is fixedWidth, which hides the calendar items; main stays false, so print
    // and export are off in this window.
    val commands = buildMenus(
        mainWindow, onboardingVisible, panels, options, note, openPage,
        recorderState, calendarState, bar, noteState,
        windowState, true)
    // The trailing Unit makes the lambda return Unit whatever dispatchCommand returns.
    val onCommand = { command: MenuCommand -> menuCommandHandler(windows, dispatcher, windowState, command); Unit }
    window.AppMenuBar(commands, onCommand)
}

/**
 * Passes only the presenter and timeFormat's time zone to the subscription section.
 */
@Composable
private fun SubscriptionSettingsContent(sub: SubscriptionSettingsPresenter, timeFormat: TimeFormat) =
    SubscriptionSettingsSection(
        presenter = sub,
        timeZone = timeFormat.timeZone,
    )

// Content builders for the audit section and the settings pane, which resolve
// their presenters from Koin and pass them on.
@Composable
private fun auditSettingsContent(
    koin: Koin,
    timeFormat: TimeFormat,
    log: @Composable () -> Unit,
) {
    // Both audit presenters are resolved here rather than by the caller, so the audit section is
    // only built when the pane invokes its audit content. The sharing log follows the section.
    SectionPage("settings-audit") {
        // The section and its sharing log share one settings-audit page, with the log below the
        // section.
        AuditSettingsSection(
            presenter = koin.get<AuditSettingsPresenter>(),
            timeFormat = timeFormat,
            chatPresenter = koin.get<AuditChatPresenter>(),
        )
        log()
    }
}

/**
 * titleBar and translucent come from the settings window and are passed to the pane unchanged.
 */
@Composable
private fun settingsContent(
    settings: SettingsPresenter,
    koin: Koin,
    timeFormat: TimeFormat,
    titleBar: Dp,
    translucent: Boolean,
    subscriptionSettings: SubscriptionSettingsPresenter?,
) {
    // Each koin.get runs whenever this composable runs, so whether a presenter survives
    // recomposition depends on its Koin definition (single or factory). A null
    // subscriptionSettings passes null subscription content, so the pane gets no subscription
    // section. The audit lambda takes the sharing log from the pane and captures koin and
    // timeFormat.
    SettingsPane(
        presenter = settings,
        recording = koin.get<RecordingSettingsPresenter>(),
        speech = koin.get<SpeechModelsPresenter>(),
        data = koin.get<DataPresenter>(),
        timeFormat = timeFormat,
        titleBar = titleBar,
        translucent = translucent,
        permissions = koin.get<PermissionsPresenter>(),
        agents = koin.get<AgentsPresenter>(),
        customizations = koin.get<CustomizationsPresenter>(),
        insights = koin.get<InsightsPresenter>(),
        memory = koin.get<MemoryPresenter>(),
        templates = koin.get<NoteTemplatesPresenter>(),
        privacy = koin.get<PrivacyPresenter>(),
        security = koin.get<PinFormPresenter>(),
        backup = koin.get<BackupPresenter>(),
        notePin = koin.get<NotePinPresenter>(),
        accounts = koin.get<AccountsPresenter>(),
        voices = koin.get<VoiceProfilesPresenter>(),
        subscription = subscriptionSettings?.let { section ->
            { SubscriptionSettingsContent(section, timeFormat) }
        },
        audit = { log -> auditSettingsContent(koin, timeFormat, log) },
    )
}

/**
 * The settings window's content: the settings pane inside AppTheme, with the system look read
 * here.
 */
@Composable
private fun mainThemeHost(
    family: FontFamily,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)?,
    look: State<SystemLook?>,
    settings: SettingsPresenter,
    koin: Koin,
    timeFormat: TimeFormat,
    subscriptionSettings: SubscriptionSettingsPresenter?,
    titleBar: Dp,
    translucent: Boolean,
) {
    AppTheme(
        family, look.value, mono,
        analytics, writes,
        writeAccess, readOnlyNotice,
    ) { settingsContent(settings, koin, timeFormat, titleBar, translucent, subscriptionSettings) }
}

/**
 * Menus for the windows that share windowMenuBar: not live, not fixed width and not main, so their
 * info and notes flags follow mainWindow and print and export stay off.
 */
@Composable
private fun menuBarHost(
    dispatcher: MenuDispatcher,
    mainWindow: MainWindowState,
    onboardingVisible: Boolean,
    livePanels: TranscriptPanels,
    options: LaunchOptions,
    note: NotePresenter,
    openPage: Long?,
    recorderState: State<RecorderUiState>,
    calendarState: State<CalendarUiState>,
    bar: State<BarVisibility>,
    noteState: State<NoteUiState>,
    scope: FrameWindowScope,
    state: WindowState,
    close: () -> Unit,
) {
    val model = buildMenus(
        mainWindow, onboardingVisible, livePanels, options, note, openPage,
        recorderState, calendarState, bar, noteState, state,
    )
    // The handler is rebuilt only when the dispatcher, window state or close action changes.
    val route = remember(dispatcher, state, close) {
        { command: MenuCommand -> dispatchCommand(dispatcher, command, state, close = close) }
    }
    scope.AppMenuBar(model, route)
}

/**
 * Same as AppTheme, but takes the look as a State and reads its value here.
 */
@Composable
private fun contentHost(
    family: FontFamily,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)?,
    look: State<SystemLook?>,
    content: @Composable () -> Unit,
) {
    AppTheme(
        family, look.value, mono,
        analytics, writes,
        writeAccess, readOnlyNotice,
        content,
    )
}

/** Copies the text through the meeting exporter. */
private fun meetingCopy(koin: Koin, text: String) {
    // The exporter is looked up on every call; Koin throws if no MeetingExport is defined.
    koin.get<MeetingExport>().copy(text)
}

/**
 * Runs inside the main window: sets its menu bar and minimum size, records its screen, refreshes
 * sync on focus, raises it on focus requests, installs the title bar, starts speech preload and
 * translucency, records startup marks, then composes the themed content.
 */
@Composable
private fun FrameWindowScope.MainWindowContent(
    mainState: WindowState,
    dispatcher: MenuDispatcher,
    closeMain: () -> Unit,
    koin: Koin,
    sync: SyncEngine,
    calendarSync: CalendarSync,
    subscriptions: Subscriptions?,
    scope: CoroutineScope,
    mainFocus: State<Int>,
    transcriptionChoice: TranscriptionChoice,
    runtime: SpeechRuntime,
    sidebarTranslucency: SidebarTranslucency,
    onboarding: OnboardingPresenter,
    library: LibraryPresenter,
    marks: MutableList<Pair<String, Long>>,
    measurements: Measurements,
    options: LaunchOptions,
    applicationScope: ApplicationScope,
    family: FontFamily,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)?,
    mainWindow: MainWindowState,
    onboardingVisible: Boolean,
    livePanels: TranscriptPanels,
    note: NotePresenter,
    openPage: Long?,
    recorderState: State<RecorderUiState>,
    calendarState: State<CalendarUiState>,
    bar: State<BarVisibility>,
    noteState: State<NoteUiState>,
    mainScreen: MutableState<ScreenArea?>,
    look: State<SystemLook?>,
    readOnly: ReadOnlyPresenter?,
    notices: NoticePresenter?,
    timeFormat: TimeFormat,
    paywall: PaywallPresenter?,
    waitlist: WaitlistPrompt?,
    settings: SettingsPresenter,
    windows: AppWindows,
    clock: WallClock,
    presenter: RecorderPresenter,
    session: RecordingSession,
    viewer: MeetingViewer,
    searchFocus: FocusRequester,
    assistant: AssistantPresenter,
    naming: NamingWatcher,
    auto: AutoAgents,
    notes: NotesPresenter,
    info: MeetingInfoPresenter,
    sentenceFix: SentenceFix,
    noteAssistant: NoteAssistant,
    embeds: TranscriptEmbeds,
    calendar: CalendarPresenter,
    generalChat: GeneralChat,
    recognizeVoices: Boolean,
    transcript: State<TranscriptVisibility>,
) {
    // main true is the only flag set, so print and export can be enabled here when a printable
    // note page is open and the calendar is closed.
    val menuList = buildMenus(
        mainWindow,
        onboardingVisible,
        livePanels,
        options,
        note,
        openPage,
        recorderState,
        calendarState,
        bar,
        noteState,
        mainState,
        main = true,
    )
    // Rebuilt only when the dispatcher, window state or close action changes; the close action is
    // closeMain.
    val dispatch = remember(dispatcher, mainState, closeMain) {
        { command: MenuCommand -> dispatchCommand(dispatcher, command, mainState, close = closeMain) }
    }
    AppMenuBar(menuList, dispatch)
    // Set on each composition of this function; 720 by 480 is the smallest size the window can be
    // resized to.
    window.minimumSize = Dimension(720, 480)
    // Runs once, when the main window's content first composes; the bar later opens on that
    // screen.
    LaunchedEffect(Unit) {
        assignMainScreen(mainScreen, this@MainWindowContent)
    }
    // Reading the focus flag here recomposes this function whenever the main window gains or loses
    // focus.
    val windowIsFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on the focus flag, so each time the main window gains focus, sync, calendar sync and,
    // when present, the subscription refresh are requested.
    LaunchedEffect(windowIsFocused) {
        if (windowIsFocused) {
            sync.request()
            calendarSync.request()
            subscriptions?.requestRefresh()
        }
    }
    // Each change of mainFocus restarts this effect; a positive value restores a minimized window
    // and raises it, while 0 or less does nothing.
    LaunchedEffect(mainFocus.value) {
        if (mainFocus.value > 0) {
            if (mainState.isMinimized) mainState.isMinimized = false
            window.toFront()
        }
    }

    // Installed once per window composition; a null result gives appContent no traffic-light inset
    // and reports titleBar as false in the startup report.
    val titleBar = remember { TitleBars.install(window, TitleBarHeight.value) }

    // Records when the main window was first composed.
    remember { marks += "window" to StartupReport.uptimeMs() }

    // Speech preload starts once the main window composes; a startup-only run waits for this
    // runtime before it exits.
    LaunchedEffect(Unit) {
        runtime.preload()
    }

    // Translucency is applied to this window through the enable callback; its state is then
    // collected for the content.
    LaunchedEffect(Unit) {
        sidebarTranslucency.enable { Translucency.apply(window) }
    }
    val translucent = sidebarTranslucency.translucent.collectAsState()

    val uiScope = rememberCoroutineScope()

    val onboardingUi = onboarding.state.collectAsState()
    val libraryUi = library.state.collectAsState()
    // Restarts whenever loaded changes, but adds the mark only when it becomes true.
    LaunchedEffect(onboardingUi.value.loaded) {
        // Settings count as loaded once onboarding has read them.
        if (onboardingUi.value.loaded) marks += "settings" to StartupReport.uptimeMs()
    }
    // The library mark is handled by recordLibraryMark whenever the library's loaded flag changes.
    LaunchedEffect(libraryUi.value.loaded) {
        recordLibraryMark(marks, libraryUi)
    }
    // Example: onboarding loaded and visible gives a ready frame without waiting for the library;
    // onboarding loaded and hidden also needs the library loaded; until onboarding loads, the
    // frame is never ready.
    val firstUsableFrameReady =
        onboardingUi.value.loaded && (onboardingUi.value.visible || libraryUi.value.loaded)
    // onboardingUi is captured but not a key; it is the same State object throughout, so
    // reportStartup reads its latest value when called.
    val reportFirstUsableFrame = remember(marks, titleBar, measurements, options, uiScope, runtime, applicationScope) {
        {
            reportStartup(marks, titleBar, measurements, options, uiScope, onboardingUi, applicationScope, runtime)
        }
    }
    // FirstUsableFrame receives the readiness flag and the callback that records the startup
    // report.
    FirstUsableFrame(firstUsableFrameReady, reportFirstUsableFrame)
    AppTheme(family, look.value, mono, analytics, writes, writeAccess, readOnlyNotice) {
        mainProvidedContent(
            readOnly,
            notices,
            timeFormat,
            titleBar,
            onboarding,
            paywall,
            waitlist,
            settings,
            windows,
            clock,
            koin,
            presenter,
            session,
            library,
            viewer,
            searchFocus,
            assistant,
            mainWindow,
            naming,
            auto,
            notes,
            info,
            sentenceFix,
            note,
            noteAssistant,
            embeds,
            calendar,
            generalChat,
            recognizeVoices,
            translucent,
            bar,
            transcript,
        )
    }
}

/**
 * Builds the values MainLayout needs from the title bar and the window states, then hands
 * everything to it.
 */
@Composable
@Suppress("LongParameterList")
private fun appContent(
    titleBar: WindowDecorations.CustomTitleBar?,
    windows: AppWindows,
    koin: Koin,
    presenter: RecorderPresenter,
    session: RecordingSession,
    library: LibraryPresenter,
    viewer: MeetingViewer,
    timeFormat: TimeFormat,
    searchFocus: FocusRequester,
    assistant: AssistantPresenter,
    settings: SettingsPresenter,
    mainWindow: MainWindowState,
    naming: NamingWatcher,
    auto: AutoAgents,
    notes: NotesPresenter,
    info: MeetingInfoPresenter,
    sentenceFix: SentenceFix,
    note: NotePresenter,
    noteAssistant: NoteAssistant,
    embeds: TranscriptEmbeds,
    calendar: CalendarPresenter,
    generalChat: GeneralChat,
    recognizeVoices: Boolean,
    translucentDelegate: State<Boolean>,
    barDelegate: State<BarVisibility>,
    transcriptDelegate: State<TranscriptVisibility>,
) {
    // Leave room for the window's traffic lights only when a custom title bar is drawn.
    val titleBarStart =
        if (titleBar != null) {
            TrafficLightsInset
        } else {
            0.dp
        }
    // Reading each State's value here subscribes this composable, so a change to translucency or
    // bar visibility recomposes it.
    val chromeMask = translucentDelegate.value
    val barVisibility = barDelegate.value
    // barVisible is null when the bar is not live, and otherwise its visible flag. Example: live
    // false gives null whatever visible is; live true with visible false gives false.
    val barVisible = if (barVisibility.live) barVisibility.visible else null
    // Looked up on every composition of appContent, and the template edit action is derived from
    // it each time.
    val noteTemplates = koin.get<NoteTemplatesPresenter>()
    val applyTemplate = noteTemplateEditAction(noteTemplates)
    // As in TranscriptContent, the same session fills both session parameters that follow the
    // presenter.
    MainLayout(
        presenter,
        session,
        session,
        library,
        viewer,
        timeFormat,
        searchFocus = searchFocus,
        assistant = assistant,
        openSettings = {
            settings.select(SettingsSection.PROVIDERS)
            windows.openSettings()
        },
        titleBarInset = titleBarStart,
        window = mainWindow,
        translucent = chromeMask,
        bar = barVisible,
        onToggleBar = toggleBarAction(windows),
        naming = naming,
        auto = auto,
        notes = notes,
        info = info,
        sentenceFix = sentenceFix,
        note = note,
        noteAssistant = noteAssistant,
        openTemplate = applyTemplate,
        liveWindow = transcriptOpener(windows).takeIf { transcriptDelegate.value.open },
        // While the transcript window is open, the recorder's sheets show there alone.
        overlays = !transcriptDelegate.value.open,
        embeds = embeds,
        agenda = { ScheduleColumn(koin, calendar, timeFormat) },
        calendar = calendar,
        openAccounts = {
            settings.select(SettingsSection.ACCOUNTS)
            windows.openSettings()
        },
        generalChat = generalChat,
        recognizeVoices = recognizeVoices,
        openAudit = { source -> focusAudit(koin, windows, source) },
    )
}

/**
 * Needs a BoxScope receiver because the alignment applies within the caller's Box; the balloon
 * lands top center, BALLOON_TOP below that box's top edge.
 */
@Composable
private fun BoxScope.blockedBalloon(blocked: ReadOnlyPresenter) {
    BlockedBalloon(blocked, Modifier.align(Alignment.TopCenter).padding(top = BALLOON_TOP))
}
