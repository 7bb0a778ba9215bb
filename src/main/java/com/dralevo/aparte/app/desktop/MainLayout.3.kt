package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.meeting.Citation
import com.dralevo.aparte.feature.meeting.MeetingFocus
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NameSuggestionState
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.ViewerState
import com.dralevo.aparte.feature.recorder.RecorderControls
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.Transfer

/**
 * The content column's destination. Pure, so the precedence is testable apart
 * from composing: a planned meeting outranks everything, then the viewer while
 * the live flag is off; with it on, a live meeting shows live and otherwise home.
 */
fun contentScreen(
    showLive: Boolean,
    live: MeetingId?,
    planned: Boolean = false,
): ScreenId = if (planned) ScreenId.MEETING_PREP else if (!showLive) ScreenId.MEETING else if (live != null) ScreenId.MEETING_LIVE else ScreenId.HOME

/**
 * The captured meeting, while one is being recorded, paused or finalized.
 */
fun activeMeeting(state: RecordingState): MeetingId? = when (state) {
    is RecordingState.Recording -> state.meetingId
    is RecordingState.Paused -> state.meetingId
    is RecordingState.Finalizing -> state.meetingId
    else -> null
}

/**
 * The meeting this session is about: the active one, else the one a finished
 * or interrupted recording left behind.
 */
fun sessionMeeting(state: RecordingState): MeetingId? = activeMeeting(state) ?: when (state) {
    is RecordingState.Done -> state.meetingId
    is RecordingState.Interrupted -> state.meetingId
    else -> null
}

/** The sidebar toggle. */
@Composable
private fun SidebarButton(window: MainWindowState) {
    // The description names the action a click performs, so it flips with the current visibility.
    ToolbarButton(
        icon = Glyph.SIDEBAR,
        description = if (window.sidebarVisible) MenuStrings.HIDE_SIDEBAR else MenuStrings.SHOW_SIDEBAR,
        onClick = window::toggleSidebar,
        modifier = Modifier.testTag("sidebar-button"),
        iconSize = ToolbarButtonDefaults.LargeIcon,
        id = ElementId.TOGGLE_SIDEBAR,
    )
}

/**
 * The recorder slot: the full [RecorderControls] everywhere but the live viewer,
 * where it becomes the [LivePill], whose tap hands [active] to [liveWindow].
 */
@Composable
private fun RecorderSlot(
    state: RecorderUiState,
    recorder: RecorderPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    active: MeetingId,
) {
    // A null liveWindow means the slot is not inside the live viewer.
    when {
        liveWindow == null -> RecorderControls(state, recorder)
        // remember(liveWindow, active) keeps one tap handler per window and meeting.
        else -> LivePill(
            state = state,
            onGrow = remember(liveWindow, active) { { liveWindow(active) } },
        )
    }
}

/**
 * Reading value during composition subscribes the caller to later changes of that state.
 */
private fun importDropHovering(hovering: MutableState<Boolean>): Boolean {
    return hovering.value
}

private fun setImportDropHovering(hovering: MutableState<Boolean>, value: Boolean) {
    hovering.value = value
}

fun readRecorderState(state: State<RecorderUiState>): RecorderUiState {
    return state.value
}

private fun readSessionSnapshot(snapshot: State<SessionSnapshot>): SessionSnapshot {
    return snapshot.value
}

fun readLibraryState(libraryState: State<LibraryUiState>): LibraryUiState {
    return libraryState.value
}

private fun readViewerState(viewerState: State<ViewerState>): ViewerState {
    return viewerState.value
}

private fun readDismissed(dismissed: MutableState<MeetingId?>): MeetingId? {
    return dismissed.value
}

private fun writeDismissed(dismissed: MutableState<MeetingId?>, id: MeetingId?) {
    dismissed.value = id
}

private fun readLiveFocus(liveFocus: MutableState<MeetingFocus?>): MeetingFocus? {
    return liveFocus.value
}

private fun writeLiveFocus(liveFocus: MutableState<MeetingFocus?>, focus: MeetingFocus?) {
    liveFocus.value = focus
}

private fun readRequests(requests: MutableState<Long>): Long {
    return requests.value
}

private fun writeRequests(requests: MutableState<Long>, value: Long) {
    requests.value = value
}

private fun readSuggestionState(suggestionState: State<NameSuggestionState>): NameSuggestionState {
    return suggestionState.value
}

private fun readFixAvailable(fixAvailable: State<Boolean>): Boolean {
    return fixAvailable.value
}

private fun readFocus(focus: State<(Long) -> Unit>): (Long) -> Unit {
    return focus.value
}

private fun readSidebarShown(sidebarShown: State<Float>): Float {
    return sidebarShown.value
}

fun readSearchHandled(searchHandled: MutableState<Int>): Int {
    return searchHandled.value
}

fun writeSearchHandled(searchHandled: MutableState<Int>, value: Int) {
    searchHandled.value = value
}

/**
 * Returns Unit so the function fits a (Boolean) -> Unit hover callback.
 */
private fun importDropHoverChanged(hovering: MutableState<Boolean>, it: Boolean): Unit {
    setImportDropHovering(hovering, it)
    return Unit
}

/**
 * The && short-circuits, so importFiles runs only when imports accepts the dropped files.
 * Otherwise the drop reports false. The drop offset plays no part.
 */
@Suppress("UnusedParameter")
private fun importDropTransfer(library: LibraryPresenter, transfer: Transfer, offset: Offset): Boolean =
    library.imports(transfer.files) &&
        library.importFiles(transfer.files, requestedSubset = null)

@Suppress("UnusedParameter")
private fun mainLayoutNameChanged(it: String): Unit {
    // Name changes need no handling here.
}

/**
 * While a meeting is active, dismissed keeps whatever value it already held.
 */
private fun mainLayoutClose(
    active: MeetingId?,
    session: MeetingId?,
    library: LibraryPresenter,
    dismissed: MutableState<MeetingId?>,
): Unit {
    // The session is only marked dismissed while nothing is recording.
    if (active == null) writeDismissed(dismissed, session)
    // The library closes whether or not the session was marked dismissed.
    library.close()
    return Unit
}

private fun mainLayoutReject(watcher: NamingWatcher, id: MeetingId, it: Int): Unit {
    watcher.reject(id, it)
    return Unit
}

private fun mainLayoutOpen(
    showLive: Boolean,
    viewer: MeetingViewer,
    requests: MutableState<Long>,
    viewerState: State<ViewerState>,
    liveFocus: MutableState<MeetingFocus?>,
    segmentId: Long,
): Unit {
    // Each jump gets a fresh request id.
    writeRequests(requests, readRequests(requests) + 1L)
    // The meeting comes from the viewer's current state. When the live flag is on, or the viewer
    // holds no meeting, the jump goes to the live transcript instead.
    val past = readViewerState(viewerState).meetingId
    // A past meeting opens in the viewer; otherwise the live transcript takes the focus.
    if (!showLive && past != null) {
        // The id is read back after the bump, so it is the new value: with requests at 4, the
        // viewer opens with request id 5.
        viewer.open(past, focusSegment = segmentId, requestId = readRequests(requests))
    } else {
        // The live focus carries that same fresh id, so two jumps to the same segment still
        // produce focus values that differ by request id.
        writeLiveFocus(liveFocus, MeetingFocus(segmentId, readRequests(requests)))
    }
    return Unit
}

/**
 * The handler is read from state at call time, so a citation always goes to the latest focus
 * callback.
 */
private fun mainLayoutCitation(focus: State<(Long) -> Unit>, it: Citation): Unit {
    readFocus(focus).invoke(it.segmentId)
    return Unit
}
