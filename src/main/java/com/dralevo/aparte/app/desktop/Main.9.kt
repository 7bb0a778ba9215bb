package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.audit.FolderMemoryBrowser
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.BarPreview
import com.dralevo.aparte.feature.meeting.FloatingBarLayout
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.InsightWatcher
import com.dralevo.aparte.feature.meeting.LocalWriteScope
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.ui.designsystem.LocalAnalytics
import com.dralevo.aparte.ui.designsystem.LocalReadOnlyNotice
import com.dralevo.aparte.ui.designsystem.LocalWriteAccess
import com.dralevo.aparte.ui.designsystem.SystemLook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.Koin

fun main(args: Array<String>) {
    val options = LaunchOptions.parse(args)
    recordStartup()
    // Sets aparte.env before the crash-report label below is read from it. If the config loads
    // nothing, the property stays as the environment supplied it, possibly unset.
    ProductConfig.load()?.let { System.setProperty("aparte.env", it) }
    // Only on Mac: dev runs get the development label, and other runs get a production label
    // derived from aparte.env. The variable is set before hang reporting starts.
    if (System.getProperty("os.name").startsWith("Mac")) {
        val label = if (options.dev) CrashReportEnvironment.DEVELOPMENT else CrashReportEnvironment.production(System.getProperty("aparte.env"))
        CrashReportingMacJvm.setenv(CrashReportEnvironment.VARIABLE, label)
    }
    CrashReportingCommon.startHang()
    InstallLogCommon.app("desktop launched, ${System.getProperty("os.name")} ${System.getProperty("os.version")}, arch ${System.getProperty("os.arch")}, fake=${options.fake != null}, dev=${options.dev}")
    // The launch line above is written before System.out is redirected.
    InstallLogCommon.redirectSystemOut()
    // On a Mac reopen event the main window is marked visible. If no running instance can be
    // focused, the GUI is launched, and any failure is logged with the GUI path.
    MacAppleEvents.onReopen {
        AppWindows.main.value = true
        if (!AppLaunch.focusAlreadyRunning()) AppLaunch.launch { message ->
            InstallLogCommon.app("reopen: couldn't bring Aparte back: $message (GUI at ${AppLaunch.APP_PATH})")
        }
    }
    MacAppleEvents.onOpenFile { path ->
        InstallLogCommon.app("onOpenFile: $path")
        AppLaunch.focusAlreadyRunning({ message -> InstallLogCommon.app("onOpenFile: open failed: $message") }) {
            Bridge().activateRunningApp("dev.aparte.app")
        }
    }
    // Hides the main and bar windows as soon as macOS announces the quit.
    MacAppleEvents.onWillQuit {
        AppWindows.main.value = false
        AppWindows.bar.value = false
    }

    application {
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
            naming,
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
    barFrame: MutableStateFlow<BarFrame>,
    mainScreen: ScreenArea?,
    uiBridge: UiBridge,
    settingsStore: SettingsStore,
    livePanels: TranscriptPanels,
    settingsFrame: MutableStateFlow<WindowFrame>,
    paywall: PaywallPresenter?,
    measurements: Measurements,
    calendarSync: CalendarSync,
    subscriptions: Subscriptions,
    transcriptionChoice: TranscriptionChoice,
    runtime: SpeechRuntime,
    sidebarTranslucency: SidebarTranslucency,
    marks: List<TimelineMark>,
    family: FontFamily,
    mono: FontFamily,
    writeAccess: WriteAccess,
    readOnlyNotice: (RecordingSession, MainWindowState, WriteAccess, TranscriptVisibility) -> Unit,
    readOnly: ReadOnlyPresenter,
    notices: NoticePresenter,
    waitlist: WaitlistPrompt,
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
    subscriptionSettings: SubscriptionSettingsPresenter
) {
    val settingsState by windows.settings.collectAsState()
    val auditState by windows.audit.collectAsState()
    val auditFocusState by windows.auditFocus.collectAsState()
    val settingsFocusState by windows.settingsFocus.collectAsState()
    val measurementsState by windows.measurements.collectAsState()
    val barState by windows.bar.collectAsState()
    val barTypingState by windows.barTyping.collectAsState()
    val mainFocusState by windows.mainFocus.collectAsState()
    val mainState by windows.main.collectAsState()
    val assistants by liveAssistant.state.collectAsState()
    val transcriptState by windows.transcript.collectAsState()
    val barPrefs by barPreferences.collectAsState()
    val glass by systemLook.look.collectAsState()
    val recorderState by presenter.state.collectAsState()
    val calendarState by calendar.state.collectAsState()
    // Reading .value from collectAsState still recomposes here whenever the library page or
    // onboarding visibility changes.
    val openLibraryPage = library.state.collectAsState().value.page
    val noteState by note.state.collectAsState()
    val atOnboarding = onboarding.state.collectAsState().value.visible
    // Remembered so observeEnabled runs once rather than on every recomposition. The collected
    // value starts as false, so voice recognition stays off until the flow first emits.
    val voiceEnabled = remember { koin.get<VoiceProfiles>().observeEnabled() }
    val enabled = voiceEnabled.collectAsState(false).value

    // Fake mode centers the window at FakeMode.WINDOW size. Normal runs open at 1100 by 720 dp in
    // the default position.
    val mainWindowState = if (options.fake != null) {
        rememberWindowState(position = WindowPosition.Aligned(Alignment.Center), size = FakeMode.WINDOW)
    } else {
        rememberWindowState(size = DpSize(1100.dp, 720.dp))
    }
    // The quit work runs on scope. session.quit is handed this ApplicationScope so the session can
    // end the application itself.
    val quit: () -> Unit = {
        scope.launch {
            session.quit(this@mainContent)
        }
    }
    // The app quits only when closeMain reports it should. Otherwise closing the main window just
    // hides it.
    val closeMainWindow: () -> Unit = {
        if (windows.closeMain()) {
            quit()
        }
    }
    // While the recorder is still preparing, its ask and setup steps are closed before the
    // transcript window goes away.
    val closeTranscriptWindow: () -> Unit = {
        if (presenter.state.value.preparing) {
            presenter.closeAsk()
            presenter.closeSetup()
        }
        windows.closeTranscript()
    }

    // Attaches the dispatcher once for the life of this composition and closes it on dispose. The
    // lambdas and window state it receives are those from the first composition.
    DisposableEffect(Unit) {
        dispatcher.attach(
            koin, library, mainWindow, timeFormat, settings, writes, presenter,
            mainWindowState, closeMainWindow, windows, sync, assistant
        )
        onDispose(dispatcher::close)
    }

    // Starts analytics tracking once. It is cancelled when this composition leaves.
    LaunchedEffect(Unit) {
        analytics.track(windows, settings, quit)
    }

    // The main window stays in the composition and is only shown or hidden through
    // mainState.visible, so its window state survives being closed. The close button goes through
    // closeMainWindow, which may quit.
    Window(
        visible = mainState.visible,
        onCloseRequest = { closeMainWindow() },
        title = "Aparte",
        state = mainWindowState
    ) {
        AppMenuBar(
            mainWindowState, closeMainWindow, dispatcher, mainWindow, atOnboarding, livePanels, options,
            note, openLibraryPage, recorderState, calendarState, barState, noteState
        )
        AppTheme(family, glass, mono, analytics, writes, writeAccess, readOnlyNotice) {
            MainLayout(
                windowState = mainWindowState,
                focus = mainFocusState,
                koin = koin,
                sync = sync,
                calendarSync = calendarSync,
                subscriptions = subscriptions,
                scope = scope,
                transcriptionChoice = transcriptionChoice,
                runtime = runtime,
                sidebarTranslucency = sidebarTranslucency,
                onboarding = onboarding,
                library = library,
                marks = marks,
                measurements = measurements,
                options = options,
                application = this@mainContent,
                mainWindow = mainWindow,
                onboardingVisible = atOnboarding,
                panels = livePanels,
                note = note,
                openPage = openLibraryPage,
                recorderState = recorderState,
                calendarState = calendarState,
                bar = barState,
                noteState = noteState,
                mainScreen = mainScreen,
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
                transcript = transcriptState
            )
        }
    }

    // The bar window and everything remembered inside this branch exist only while the bar is
    // visible.
    if (barState.visible) {
        val assistantSession by session.snapshot.collectAsState()
        val barMeetingId = activeMeeting(assistantSession.state)
        val cards = BarAssistants.cards(assistants, barMeetingId)
        // Highest card id when the bar opened; only newer cards are offered as a preview.
        val previewBaseline = remember { mutableStateOf(cards.maxOfOrNull { it.id } ?: 0L) }
        val preview = BarPreview.pick(cards, previewBaseline.value)
        val insightState by insightRunner.state.collectAsState()
        val watcher by insightWatcher.state.collectAsState()
        val autoStatus by auto.status.collectAsState()
        val contentMenu = remember { mutableStateOf(0) }
        // Remembered without keys, so these lambdas are built once per bar opening. openFeed and
        // toggleListening read session.snapshot.value and insightWatcher.state.value when invoked,
        // so they act on the current meeting and paused flag rather than values captured at
        // creation.
        val barActions = remember {
            RecorderBarActions(
                presenter = presenter,
                closeFeed = { windows.closeTranscript() },
                closeSettings = { windows.closeSettings() },
                openFeed = {
                    windows.openTranscript(activeMeeting(session.snapshot.value.state))
                },
                toggleFullscreen = { open -> windows.setFeedVisible(!open) },
                toggleListening = {
                    if (insightWatcher.state.value.paused) insightWatcher.resume() else insightWatcher.pause()
                },
                toggleAutoAgents = { auto.toggle() }
            )
        }
        val barAssistantActions = remember {
            PresenterAssistantActions(liveAssistant) {
                settings.select(SettingsSection.PROVIDERS)
                windows.openSettings()
            }
        }
        // The bar height depends on the line count, whether the feed is shown, whether a preview
        // exists, the height last reported by onPreviewHeight (0 until reported), and whether
        // auto-stop is set. Changing any of these resizes the bar. In onFrame, the new frame is
        // applied in memory at once and written to settings asynchronously on scope.
        BarWindow(barFrame.value, mainScreen, height = FloatingBarLayout.height(
            lines = barPrefs.lines,
            feedVisible = barState.transcript,
            hasPreview = preview != null,
            settingsMenuHeight = contentMenu.value,
            autoStop = recorderState.autoStop != null
        ), focusInput = barTypingState, uiBridge = uiBridge, onFrame = {
            barFrame.value = it
            scope.launch { settingsStore.update { copy(barFrame = it.toPersisted()) } }
        }) {
            AppTheme(family, glass, mono, analytics, writes, writeAccess, readOnlyNotice) {
                FloatingBar(
                    presenter = presenter,
                    state = recorderState,
                    live = assistantSession,
                    bar = barState,
                    prefs = barPrefs,
                    meetingId = barMeetingId,
                    assistant = assistants,
                    assistantActions = barAssistantActions,
                    actions = barActions,
                    preview = preview,
                    onPreviewSeen = { previewBaseline.value = it.id },
                    insightAvailable = insightState,
                    insights = watcher,
                    autoStatus = autoStatus,
                    onPreviewHeight = { contentMenu.value = it }
                )
            }
        }
    }

    // Composed only while open, so closing the transcript disposes the window and its remembered
    // state. The key gives it a fixed identity in this composition.
    if (transcriptState.open) key("transcript-window") {
        TranscriptWindow(
            strings = TranscriptLayoutStrings.WINDOW,
            requestFocus = transcriptState.requests,
            onClose = closeTranscriptWindow,
            menuBar = { state ->
                AppMenuBar(
                    state, closeTranscriptWindow, dispatcher, mainWindow, atOnboarding, livePanels, options,
                    note, openLibraryPage, recorderState, calendarState, barState, noteState
                )
            },
            coveredByPanels = livePanels.panel != null && transcriptState.meetingId != null,
            sidePanelSlot = mainWindow.sizes.sidePanel
        ) { sidePanelWidth ->
            AppTheme(family, glass, mono, analytics, writes, writeAccess, readOnlyNotice) {
                // Receives the live* viewer, notes, info and assistant presenters, not the ones
                // passed to MainLayout.
                DesktopTranscriptHost(
                    content = transcriptState,
                    sidePanelWidth = sidePanelWidth,
                    presenter = presenter,
                    session = session,
                    viewerState = liveViewer,
                    timeFormat = timeFormat,
                    assistant = liveAssistant,
                    embeds = embeds,
                    naming = naming,
                    sentenceFix = sentenceFix,
                    auto = auto,
                    settings = settings,
                    windows = windows,
                    library = library,
                    notes = liveNotes,
                    info = liveInfo,
                    panels = livePanels,
                    mainWindow = mainWindow,
                    recognizeVoices = enabled
                )
            }
        }
    }

    // onFrame follows the bar's pattern: memory first, then a persisted copy written on scope.
    if (settingsState) {
        val settingsFrameState = settingsFrame.value
        // Remembered per windows so SettingsWindow gets the same close lambda across
        // recompositions.
        val closeSettings = remember(windows) { { windows.settings.value = false } }
        SettingsWindow(
            frame = settingsFrameState,
            uiBridge = uiBridge,
            focus = settingsFocusState,
            onClose = closeSettings,
            onFrame = { f -> settingsFrame.value = f; scope.launch { settingsStore.update { copy(settingsFrame = f.toPersisted()) } } },
            menuBar = { state ->
                AppMenuBar(
                    state, { windows.settings.value = false }, dispatcher, mainWindow, atOnboarding, livePanels,
                    options, note, openLibraryPage, recorderState, calendarState, barState, noteState
                )
            },
        ) { sidePanelWidth, compact ->
            AppTheme(family, glass, mono, analytics, writes, writeAccess, readOnlyNotice) {
                SettingsScreen(settings, koin, timeFormat, subscriptionSettings, sidePanelWidth, compact)
            }
        }
    }

    // Shared menu bar and theme for the secondary windows below, built from the same state the
    // main window uses.
    val windowMenuBar: @Composable FrameWindowScope.(WindowState, () -> Unit) -> Unit = { state, onClose ->
        AppMenuBar(
            state, onClose, dispatcher, mainWindow, atOnboarding, livePanels, options,
            note, openLibraryPage, recorderState, calendarState, barState, noteState
        )
    }
    val windowTheme: @Composable (@Composable () -> Unit) -> Unit = { content ->
        AppTheme(family, glass, mono, analytics, writes, writeAccess, readOnlyNotice, content)
    }

    // Always composed. Each editor window decides for itself whether to show.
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

    // Without a paywall presenter there is no plans window. now is remembered per clock so the
    // window gets a stable time source.
    if (paywall != null) {
        PlansWindow(
            paywall = paywall,
            timeZone = timeFormat.timeZone,
            now = remember(clock) { clock::now },
            menuBar = windowMenuBar,
            theme = windowTheme,
        )
    }
    // The search embeddings are looked up from koin each time a chat search is queued, not when
    // the window opens.
    if (auditState) {
        AuditWindow(
            browser = koin.get<AuditBrowser>(),
            times = timeFormat,
            focus = auditFocusState,
            onClose = remember(windows) { { windows.audit.value = false } },
            menuBar = windowMenuBar,
            theme = windowTheme,
            audit = koin.get<AuditChatPresenter>(),
            onChatSearch = remember(koin) { { text -> koin.get<SearchEmbeddings>().queueAudit(text) } },
            memory = koin.get<FolderMemoryBrowser>(),
            onOpenSettings = remember(settings, windows) {
                {
                    settings.select(SettingsSection.AUDIT)
                    windows.openSettings()
                }
            }
        )
    }
    // The measurements window appears only in dev runs, even when the measurements flag is set.
    if (options.dev && measurementsState) {
        MeasurementsWindow(
            state = measurements,
            probe = koin.get<ProcessProbe>(),
            onClose = remember(windows) { { windows.measurements.value = false } },
            menuBar = windowMenuBar,
            theme = windowTheme
        )
    }
}


/**
 * Wraps each window's content with the same fonts and look. It also provides analytics, the write
 * scope, write access and the read-only notice to that content.
 */
@Composable
private fun AppTheme(
    family: FontFamily,
    look: SystemLook,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    access: WriteAccess,
    notice: (RecordingSession, MainWindowState, WriteAccess, TranscriptVisibility) -> Unit,
    content: @Composable () -> Unit
) {
    MainTheme(family = family, look = look, mono = mono) {
        CompositionLocalProvider(
            LocalAnalytics provides analytics,
            LocalWriteScope provides writes,
            LocalWriteAccess provides access,
            LocalReadOnlyNotice provides notice,
            content = content
        )
    }
}
