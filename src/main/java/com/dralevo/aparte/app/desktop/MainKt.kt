package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.ai.skills.FolderMemoryWatcher
import com.dralevo.aparte.ai.skills.LegacyAgents
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.TemplateExamples
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.app.desktop.fake.FakeAudit
import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.app.desktop.fake.FakeMode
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
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.core.session.InterruptedRecovery
import com.dralevo.aparte.core.session.LegacySpeakerData
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.ContextNamingWatcher
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.InsightWatcher
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.WrapUpWatcher
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.PaywallEntry
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionStrings
import com.dralevo.aparte.feature.subscription.SubscriptionWatcher
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.ui.designsystem.SystemFont
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

const val APP_NAME = "Aparte"

private const val PRELOAD_WAIT_MS = 20_000L

private val BALLOON_TOP = 64.dp

fun main(args: Array<String>) {
    // Uptime marks for each startup stage. The list reaches the window as a copy, so it holds
    // main, vault, koin, presenters and font, in that order.
    val marks = mutableListOf("main" to StartupReport.uptimeMs())
    // Installed first so that failures while parsing options or opening the vault are still
    // caught. Analytics is attached much later, once Koin can supply it.
    ErrorReports.shared.catchUncaught()
    val options = LaunchOptions.parse(args)
    // A fake language overrides the detected UI language. It is set before the prototype branch so
    // the prototype uses it too.
    Language.current = options.fake ?: UiLanguage.detect(MacUiNative.bridge())
    // Prototype mode returns here, before any data is opened or Koin is started.
    if (options.prototype) return runPrototype(options.snapshots)
    val directories = if (options.fake != null) FakeMode.directories() else AppDirectories.fromSystem()
    // Every branch yields a protection or ends the process with status 0. Nothing below runs
    // without an opened vault.
    val protection = when (val opened = DataOpening(directories, options.deviceKeys(directories)).open()) {
        DataOpened.Quit -> exitProcess(0)
        is DataOpened.Ready -> opened.protection
        is DataOpened.Locked -> {
            // Closing the unlock window without unlocking quits the app.
            val auth = UnlockWindow.run(opened.vault, MacTouchId) ?: exitProcess(0)
            // A locked vault is prepared with the key and PIN from the unlock window before it is
            // wrapped.
            DataProtection(
                opened.vault,
                DataStartup(directories = directories, vault = opened.vault, keys = MacTouchId.keys)
                    .prepare(auth.key, auth.pin),
            )
        }
    }
    marks.add("vault" to StartupReport.uptimeMs())
    val call = options.shots?.let { FakeCall.load(File(it, "call")) }
    // Koin starts only after the vault is resolved, because the modules are built from the
    // protection value.
    val koin = startKoin { modules(desktopModules(directories, options, protection, call = call)) }.koin
    marks.add("koin" to StartupReport.uptimeMs())
    // The subscription pieces are optional in the module graph. Every later use null-checks them.
    val subscriptions = koin.getOrNull<Subscriptions>()
    subscriptions?.start()
    val paywall = koin.getOrNull<PaywallPresenter>()
    val readOnly = koin.getOrNull<ReadOnlyPresenter>()
    val notices = koin.getOrNull<NoticePresenter>()
    val subscriptionSettings = koin.getOrNull<SubscriptionSettingsPresenter>()
    val writeAccess = koin.get<WriteAccess>()
    // Null when there is no ReadOnlyPresenter. The gate always opens the plans action, whichever
    // write action it is shown for.
    val readOnlyNotice: (@Composable (WriteAction, Modifier) -> Unit)? = readOnly?.let { gate ->
        @Composable { action: WriteAction, modifier: Modifier ->
            WriteGate(
                openPlans = { gate.open(WriteAction.Plans) },
                onWrite = action,
                modifier = modifier,
            )
        }
    }
    // This blocks, so the flag is stored before the onboarding presenter and anything else below
    // reads settings.
    if (options.markOnboarded) runBlocking {
        koin.get<SettingsStore>().set("onboarding.done", "1")
    }
    val scope = koin.get<AppScope>().scope
    val writes = koin.get<AppScope>().ui
    val session = koin.get<RecordingSession>()
    val presenter = koin.get<RecorderPresenter>()
    val library = koin.get<LibraryPresenter>()
    val viewer = koin.get<MeetingViewer>()
    val assistant = koin.get<AssistantPresenter>()
    // The "transcript-window" qualifier resolves separate definitions for the transcript window.
    // They do not share state with the main window's presenters.
    val liveAssistant = koin.get<AssistantPresenter>(named("transcript-window"))
    val liveViewer = koin.get<MeetingViewer>(named("transcript-window"))
    val embeds = koin.get<TranscriptEmbeds>()
    val notes = koin.get<NotesPresenter>()
    val note = koin.get<NotePresenter>()
    val noteAssistant = koin.get<NoteAssistant>()
    val generalChat = koin.get<GeneralChat>()
    val info = koin.get<MeetingInfoPresenter>()
    val liveNotes = koin.get<NotesPresenter>(named("transcript-window"))
    val liveInfo = koin.get<MeetingInfoPresenter>(named("transcript-window"))
    val livePanels = TranscriptPanels()
    val settings = koin.get<SettingsPresenter>()
    val onboarding = koin.get<OnboardingPresenter>()
    val windows = koin.get<AppWindows>()
    val timeFormat = koin.get<TimeFormat>()
    val clock = koin.get<WallClock>()
    val measurements = koin.get<Measurements>()
    val runtime = koin.get<SpeechRuntime>()
    val transcriptionChoice = koin.get<TranscriptionChoice>()
    val searchFocus = FocusRequester()
    val mainWindow = MainWindowState()
    val systemLook = SystemLookSource(MacUiNative.bridge())
    val sidebarTranslucency = SidebarTranslucency(MacUiNative.bridge(), APP_NAME)
    val settingsStore = koin.get<SettingsStore>()
    // Stays null until the stored frame is decoded in the background below.
    val settingsFrame = MutableStateFlow<WindowFrame?>(null)
    val barFrame = MutableStateFlow<BarFrame?>(null)
    val recordingDefaults = koin.get<RecordingDefaults>()
    val barPreferences = MutableStateFlow(BarPreferences())
    var mainScreen: Screen? = null
    marks.add("presenters" to StartupReport.uptimeMs())
    scope.launch { koin.get<UserMemory>().load() }
    // Measure mode requires the session to also be a RecorderControl. The cast throws otherwise.
    if (options.measure) MeasureReporter(
        measurements = measurements,
        recorder = session as RecorderControl,
        probe = koin.get<ProcessProbe>(),
        scope = scope,
        clock = koin.get<WallClock>(),
    ).start()
    // Retention starts only after interrupted recordings have been recovered, because both run in
    // one coroutine.
    scope.launch {
        koin.get<InterruptedRecovery>().run()
        koin.get<MeetingRetention>().start(scope)
    }
    val sync = koin.get<SyncEngine>()
    sync.start(scope)
    val calendarSync = koin.get<CalendarSync>()
    // Fake mode never syncs the calendar at startup. linkCalendar can still start it later.
    if (options.fake == null) calendarSync.start(scope)
    // Fake audit entries are seeded relative to the current time.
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
    // The review watcher is optional and is skipped while measuring.
    if (!options.measure) koin.getOrNull<ReviewWatcher>()?.start()
    koin.get<MemoryWatcher>().start()
    koin.get<FolderMemoryWatcher>().start()
    // Resolving the sweeper is the whole step. The instance is not kept here.
    koin.get<SourceSweeper>()
    val auditWatcher = koin.get<AuditWatcher>()
    auditWatcher.recording(koin.get<RecordingSession>().snapshot)
    auditWatcher.sync(koin.get<SyncEngine>().status)
    auditWatcher.connections(koin.get<ConnectionRepository>().observeConnections())
    koin.get<DomainAnalytics>().start()
    koin.getOrNull<SubscriptionWatcher>()?.start()
    val analytics = koin.get<Analytics>()
    // Error reports start flowing to analytics only from this point.
    ErrorReports.shared.attach(analytics)
    // In fake mode analytics may be switched on without the user choosing.
    if (DesktopAnalytics.sharesFakeData(options.fake != null)) {
        scope.launch { koin.get<AnalyticsPreferences>().choose(enabled = true) }
    }
    scope.launch { koin.get<LegacyAgents>().retire() }
    // On-device AI is only ensured outside fake mode.
    if (options.fake == null) scope.launch {
        koin.get<OnDeviceAi>().ensure(koin.get(), koin.get(), koin.get(), clock)
    }
    scope.launch { koin.get<TemplateExamples>().install() }
    scope.launch { koin.get<LegacySpeakerData>().purge() }
    scope.launch {
        // The frame is restored from its stored text asynchronously, so the window may first
        // compose with a null frame.
        settingsFrame.value = WindowFrame.decode(settingsStore.get("window.settings.frame"))
    }
    scope.launch {
        barFrame.value = BarFrame.decode(settingsStore.get("window.bar.frame"))
    }
    scope.launch { SidePanelMemory.restore(mainWindow, settingsStore) }
    scope.launch { PanelSizeMemory.restore(mainWindow.sizes, settingsStore) }
    scope.launch {
        recordingDefaults.observeBar().collect { preferences ->
            barPreferences.value = preferences
        }
    }
    val uiBridge = MacUiNative.bridge()
    AppCoordinator(
        presenter.state,
        session.snapshot.map { it.isRecording },
        windows,
        barPreferences,
        startChat = { id: MeetingId, live: Boolean -> liveAssistant.follow(id, live, session) },
        onStatusText = { text: String -> systemLook.status(uiBridge, text) },
    ).start(scope)
    // With captions enabled, captions follow the system-audio recording default. Otherwise they
    // are switched off once.
    scope.launch {
        if (options.captions) koin.get<RecordingDefaults>().observe().collect { session.setCaptions(it.systemAudio) }
        else session.setCaptions(false)
    }
    // No reply can still be streaming at launch, so any left in that state are failed with the
    // cancelled text.
    scope.launch {
        koin.get<AssistantRepository>().failStreaming(EngineStrings.CANCELLED)
    }
    systemLook.start(scope)
    // The plans menu entry exists only when a paywall is present.
    paywall?.let { plans ->
        systemLook.plans(SubscriptionStrings.MENU) { plans.open(PaywallEntry.MENU) }
    }
    // The waitlist only replaces the plans menu when there is no paywall.
    val waitlist = if (paywall == null && koin.getOrNull<BetaMode>() != null) {
        WaitlistPrompt(
            onCancel = {
                analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, ElementId.CANCEL))
            },
            onJoin = {
                analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, ElementId.JOIN_WAITLIST))
            },
        )
    } else {
        null
    }
    waitlist?.let { prompt ->
        systemLook.plans(BetaStrings.MENU) {
            analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, ElementId.OPEN_WAITLIST_MENU))
            windows.focusMain()
            prompt.show()
        }
    }
    // Null when no updater is started. The menu entry and the recording hold are then skipped.
    val updates = AppUpdates.start(DesktopFlags.channel(), options, analytics) { UpdateNative.bridge() }
    updates?.let { checker ->
        systemLook.updates(UpdateStrings.CHECK, checker::check)
        // Update handling is held back while a recording is in progress.
        checker.holdWhile(session.snapshot.map { it.isRecording }, scope)
    }
    val dispatcher = MenuDispatcher(
        DesktopMenuActions(
            presenter, assistant, liveAssistant, notes, liveNotes, library, settings,
            mainWindow, livePanels, windows, calendar, note,
        ),
        AwtEditKeys,
        trackAction = { id -> analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, id)) },
    )
    val shotLanguage = options.fake
    val shotDir = options.shots
    // Screenshots need both a shots folder and a fake language. They run on the main dispatcher
    // because they drive the UI.
    if (shotDir != null && shotLanguage != null) scope.launch(Dispatchers.Main) {
        captureShots(
            shotLanguage, library, mainWindow, generalChat, koin, presenter, call, windows,
            paywall, shotDir, session,
        )
    }
    // Fonts are resolved before the UI starts, and their cost is recorded by the "font" mark.
    val family = SystemFont.resolve()
    val mono = SystemFont.mono()
    marks.add("font" to StartupReport.uptimeMs())
    // Leaving the application does not call exitProcess; main simply returns afterwards.
    application(exitProcessOnExit = false) {
        // Headless runs create neither the tray icon nor the main window.
        if (!options.headless) Tray(
            icon = rememberVectorPainter(MacBrandMark.draw(Color.Black)),
            tooltip = APP_NAME,
            onAction = { windows.toggleMain() },
            menu = { DesktopTrayMenu(liveAssistant, barPreferences, systemLook, presenter, calendar, library, note) },
        )
        // The window starts hidden. Its visibility and placement are left to AppWindows.
        if (!options.headless) Window(
            onCloseRequest = { windows.closeMain() },
            visible = false,
            title = APP_NAME,
            icon = BundledRuntime.icon(),
            state = rememberWindowState(
                width = WindowFrame.DEFAULT_WIDTH,
                height = WindowFrame.DEFAULT_HEIGHT,
                position = windows.mainProjection.asPlacement(),
            ),
        ) {
            // This runs on every recomposition, so register must accept the same window more than
            // once.
            windows.register(window)
            // Runs once per window, after its first composition.
            LaunchedEffect(Unit) { windows.ownMain() }
            // Remembered so the native chrome is created once per window, not on every
            // recomposition.
            val native = remember { NativeChrome(uiBridge, ::labelsVisible) }
            DesktopAppWindow(
            presenter = presenter,
            calendar = calendar,
            library = library,
            viewer = viewer,
            mainWindow = mainWindow,
            onSave = windows::saveFrame,
            onShowInTray = windows::showInTray,
            assistant = assistant,
            forwardKeys = windows::forwardKeys,
            timeFormat = timeFormat,
            writes = writes,
            analytics = analytics,
            insightRunner = insightRunner,
            insightWatcher = insightWatcher,
            autoAgents = auto,
            barFrame = barFrame.asStateFlow(),
            onBarSave = windows::saveBarFrame,
            mainScreen = mainScreen,
            onMainIdle = windows::forgetMain,
            onBarTranscript = windows::openBarTranscript,
            native = native,
            settingsStore = settingsStore,
            panels = livePanels,
            onLiveNote = embeds::openNote,
            settingsFrame = settingsFrame.asStateFlow(),
            onSettingsSave = windows::saveSettingsFrame,
            readOnly = readOnly,
            notices = notices,
            plans = paywall,
            beta = waitlist,
            measurements = measurements,
            nativeDrag = koin.getOrNull(),
            subscriptions = subscriptions,
            subscriptionSettings = subscriptionSettings,
            transcription = transcriptionChoice,
            onDownloadSpeech = {
                CoroutineScope(Dispatchers.Main).launch { runtime.downloadStandard() }
            },
            linkCalendar = { if (it) calendarSync.start(scope) else calendarSync.stop() },
            sidebar = sidebarTranslucency,
            startup = marks.toList(),
            fontFamily = family,
            monospaceFontFamily = mono,
            writeAccess = writeAccess,
            readOnlyNotice = readOnlyNotice,
            onboarding = onboarding,
            session = session,
            dispatcher = dispatcher,
            settings = settings,
            sync = sync,
            clock = clock,
            searchFocus = searchFocus,
            naming = namingWatcher,
            sentenceFix = sentenceFix,
            ask = notes,
            meetingInfo = info,
            note = note,
            onOpenNote = { previousMeeting ->
                windows.openNote(back = previousMeeting)
            },
            noteAssistant = noteAssistant,
            generalChat = generalChat,
            onOpenChat = { note, context -> embeds.openChat(note, context) },
            onChatEvent = { event ->
                when (event) {
                    is AssistantEvent.OpenMeeting -> embeds.openTranscript(event.meeting)
                    else -> liveAssistant.applyEvent(event)
                }
            },
            onOpenTranscript = embeds::openTranscript,
            beforeOpenTranscript = {},
            onLiveChatEvent = liveAssistant::applyEvent,
            liveViewer = liveViewer,
            liveNotes = liveNotes,
            liveInfo = liveInfo,
            shotDir = options.shots,
        )
        }
    }
}
