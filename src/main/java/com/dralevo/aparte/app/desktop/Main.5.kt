package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.feature.meeting.AssistantCard
import com.dralevo.aparte.feature.meeting.AutoStatus
import com.dralevo.aparte.feature.meeting.FloatingBar
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private fun onBarTypingChanged(windows: AppWindows, value: Boolean) {
    windows.barTyping.value = value
}

private fun onBarFrameChanged(
    barFrame: MutableStateFlow<BarFrame>,
    scope: CoroutineScope,
    settingsStore: SettingsStore,
    frame: BarFrame,
) {
    // The frame is set before the write is launched, so the bar follows the new frame at once
    // while persisting runs in scope without blocking the caller. If the write fails, the
    // in-memory frame still holds the new value.
    barFrame.value = frame
    scope.launch { persistBarFrame(settingsStore, frame) }
}

/*
 * Content of the floating bar window: the themed command bar inside a draggable area that fills
 * the whole window.
 */
@Composable
private fun barWindowContent(
    family: FontFamily,
    lookState: State<SystemLook>,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: (String, ReadOnlyGate.Feature, AnalyticsSurface, AnalyticsAction) -> Unit,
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
    autoStatusState: State<AutoStatus>,
    barWindow: FrameWindowScope,
) {
    // Reading lookState.value here means a change of look recomposes the whole bar window under
    // the new theme.
    AppTheme(
        family = family,
        look = lookState.value,
        mono = mono,
        analytics = analytics,
        writes = writes,
        writeAccess = writeAccess,
        readOnlyNotice = readOnlyNotice,
    ) {
        // The draggable area fills the window, so the window can be moved by dragging anywhere on
        // the bar.
        barWindow.WindowDraggableArea(Modifier.fillMaxSize()) {
            // Every State is read through .value inside this block, so the bar recomposes whenever
            // any one of them changes.
            FloatingBar(
                recording = BarRecordings.of(recorderState.value),
                actions = barActions,
                sentences = liveState.value.sentences,
                transcript = barState.value.transcript,
                lines = barLookState.value.lines,
                opacity = barLookState.value.opacity,
                assistant = BarAssistants.of(
                    state = assistantState.value,
                    meetingId = liveMeeting,
                    insights = BarAssistants.insights(
                        enabled = insightAvailabilityState.value,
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
                onPresenterAction = remember(presenter) { presenter::dismissAutoStop },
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
    // Built with live = true so the menu contents agree with the live dispatch passed to
    // AppMenuBar below.
    val menus = menus(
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
    // The handler is rebuilt only when dispatcher, state or closeTranscript changes, so a new
    // closeTranscript is never dropped for an old one. The true flag marks each command as live,
    // matching live = true in the menus above.
    AppMenuBar(
        transcriptWindow,
        menus,
        remember(dispatcher, state, closeTranscript) {
            { menuCommand: MenuCommand ->
                command(dispatcher, menuCommand, state, true) { closeTranscript() }
            }
        },
    )
}
