package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The same session is passed as both viewedRecording and corrections, so edits are applied to the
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
    meetingId = transcript.meetingId,
    recorder = recorder,
    viewedRecording = viewedRecording,
    corrections = viewedRecording,
    viewedSession = viewedSession,
    timeFormat = timeFormat,
    aiSidebar = aiSidebar,
    embeds = embeds,
    railTop = railTop,
    naming = naming,
    sentenceFix = sentenceFix,
    autoAgents = autoAgents,
    openAiSettings = { settings.select(SettingsSection.PROVIDERS); windows.openSettings() },
    openRecording = library::openRecording,
    notes = notes,
    meetingInfo = meetingInfo,
    panels = panels,
    sizes = window.sizes,
    recognizeVoices = recognizeVoices,
)

/**
 * The look and the transcript visibility arrive as State and are read during composition, so a
 * change to either recomposes this content.
 */
@Composable
private fun ThemedContent(
    font: FontFamily,
    fontMono: FontFamily?,
    analytics: Analytics,
    appScope: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyBehavior: ReadOnlyBehavior,
    systemLook: State<SystemLook>,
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
    font = font, look = systemLook.value, fontMono = fontMono, analytics = analytics,
    scope = appScope,
    access = writeAccess, readOnlyBehavior = readOnlyBehavior,
) {
    // The transcript's current value is read inside the themed content, so each call gets the
    // latest meeting id.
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
    // The in-memory frame updates at once, before the save starts. A save that fails or is
    // cancelled leaves this value changed but not persisted.
    settingsFrame.value = frame
    // Persisting runs in scope, so the caller never waits on the settings store.
    scope.launch { saveFrame(settingsStore, frame) }
}

/** Runs [command] through [runMenuCommand], with an action that closes the settings window. */
private fun menuCommandHandler(
    windows: AppWindows,
    dispatcher: MenuDispatcher,
    window: WindowState,
    command: MenuCommand,
) {
    // The close action only clears the settings-window flag. The main window is left unchanged.
    runMenuCommand(dispatcher, command, window) { windows.settings.value = false }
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
    recorderState: State<*>,
    calendarState: State<*>,
    bar: State<*>,
    noteState: State<*>,
    windowState: WindowState,
    window: FrameWindowScope,
) {
    val commands = menusFor(
        mainWindow, onboardingVisible, panels, options, note, openPage,
        recorderState, calendarState, bar, noteState,
        windowState, true)
    // The explicit Unit makes the lambda's result Unit whatever the handler returns.
    val onCommand = { command: MenuCommand -> menuCommandHandler(windows, dispatcher, windowState, command); Unit }
    AppMenuBar(window, commands, onCommand)
}

/**
 * The time zone is taken from timeFormat, so subscription dates use the same zone as the rest of
 * the formatting.
 */
@Composable
private fun SubscriptionSettingsContent(sub: SubscriptionSettingsPresenter, timeFormat: TimeFormat) =
    SubscriptionSettingsSection(
        presenter = sub,
        timeZone = timeFormat.timeZone,
    )
