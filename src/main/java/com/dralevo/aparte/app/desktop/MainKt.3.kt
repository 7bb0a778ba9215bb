package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.licensing.Subscriptions
import java.awt.Dimension
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.Koin

@Composable
private fun FrameWindowScope.MainWindowContent(
    mainState: WindowState,
    dispatcher: MenuDispatcher,
    closeMain: () -> Unit,
    koin: Koin,
    sync: SyncEngine,
    calendarSync: CalendarSync,
    subscriptions: Subscriptions,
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
    readOnlyNotice: @Composable (String, () -> Unit) -> Unit,
    mainWindow: MainWindowState,
    onboardingVisible: Boolean,
    livePanels: TranscriptPanels,
    note: NotePresenter,
    openPage: Long?,
    recorderState: State<RecorderUiState>,
    calendarState: State<CalendarUiState>,
    bar: State<RecorderBarUi?>,
    noteState: State<NoteUiState>,
    mainScreen: Ref.ObjectRef<ComposeWindow?>,
    look: State<SystemLook>,
    readOnly: ReadOnlyPresenter,
    notices: NoticePresenter,
    timeFormat: TimeFormat,
    paywall: PaywallPresenter,
    waitlist: WaitlistPrompt,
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
    transcript: State<TranscriptUi?>,
) {
    val menuList = menus(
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
        canGoForward = true,
    )
    // Keyed on the three values the lambda captures, so the menu bar gets the same handler across
    // recompositions and a new one only when one of them changes.
    val dispatch = remember(dispatcher, mainState, closeMain) {
        { command: MenuCommand -> onMenuCommand(mainState, closeMain, dispatcher, command) }
    }
    AppMenuBar(menuList, dispatch)
    // Set on every recomposition; the window cannot be resized below 720 by 480.
    window.minimumSize = Dimension(720, 480)
    // Unit keys run this once, when the content first enters composition.
    LaunchedEffect(Unit) {
        mainScreen.element = window
    }
    val windowIsFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so this runs again every time the window gains focus; losing focus runs it
    // with false and does nothing.
    LaunchedEffect(windowIsFocused) {
        if (windowIsFocused) {
            sync.requestSync()
            calendarSync.requestSync()
            subscriptions.requestRefresh()
            // Launched in the outer scope rather than the effect's, so the refresh is not
            // cancelled when focus changes again; runCatching keeps a failed refresh from reaching
            // that scope.
            scope.launch {
                runCatching { koin.get<LibraryPresenter>().refreshAll() }
            }
        }
    }
    // mainFocus acts as a request counter: each new positive value re-runs this effect, while the
    // starting 0 never raises the window.
    LaunchedEffect(mainFocus.value) {
        if (mainFocus.value > 0) {
            // A minimized window is restored first, so that toFront() can bring it into view.
            if (mainState.isMinimized) mainState.isMinimized = false
            window.toFront()
        }
    }

    // remember installs the title bar only once per composition, not on every recomposition.
    val titleBar = remember { TitleBars.install(window, TitleBarHeight) }

    // Records when the main window was first composed.
    remember { marks += "window" to StartupReport.uptimeMs() }

    // Runs once; the chosen transcription option hands its listener to the runtime to prepare.
    LaunchedEffect(Unit) {
        transcriptionChoice.prepareBest { listener -> runtime.prepare(listener) }
    }

    LaunchedEffect(Unit) {
        sidebarTranslucency.attach(window)
    }
    val translucent by sidebarTranslucency.translucent.collectAsState()

    val uiScope = rememberCoroutineScope()

    val onboardingUi by onboarding.state.collectAsState()
    val libraryUi by library.state.collectAsState()
    // Runs once, after the first composition has been applied.
    LaunchedEffect(Unit) { StartupReport.mark(marks) }
    LaunchedEffect(onboardingUi.loaded) {
        // toList() passes a copy, so marks added later do not change what is reported here.
        if (onboardingUi.loaded) StartupReport.settingsLoaded(marks.toList())
    }
    LaunchedEffect(libraryUi.loaded) {
        if (libraryUi.loaded) StartupReport.databaseLoaded(marks.toList())
    }
    // Settings must be loaded first; after that, a visible onboarding screen is enough, otherwise
    // the library must be loaded too.
    val firstUsableFrameReady =
        onboardingUi.loaded && (onboardingUi.visible || libraryUi.loaded)
    val reportFirstUsableFrame = remember(marks, titleBar, measurements, options, uiScope, runtime, applicationScope) {
        {
            onFirstUsableFrame(marks, titleBar, measurements, options, uiScope, onboardingUi, applicationScope, runtime)
        }
    }
    FirstUsableFrame(firstUsableFrameReady, reportFirstUsableFrame)
    AppTheme(family, look.value, mono, analytics, writes, writeAccess, readOnlyNotice) {
        MainWindowBody(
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
            bar.value,
            transcript.value,
        )
    }
}
