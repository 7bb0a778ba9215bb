/*
 * Lays out the desktop main window from the recorder, recorder control, library and viewer state
 * flows, plus whichever optional presenters are passed in. It decides which meeting is shown: the
 * live session or the meeting open in the viewer. It then picks what fills the content area, in
 * this order: calendar, general chat, a note page, or the meeting content with its toolbar and
 * side panel. LaunchedEffect blocks keep the library, viewer, assistant, notes, info and calendar
 * presenters in step with the active recording, the selection and the opened page. MainWindowState
 * is the shared mutable hub: sidebar visibility, the open side panel, stored panel sizes, search
 * requests and the published meeting row. The private helpers below build toolbar items and route
 * taps back to the presenters.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.agenda.CalendarUiState
import com.dralevo.aparte.feature.library.LibraryPane
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.library.LibrarySheets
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
import com.dralevo.aparte.feature.meeting.Citation
import com.dralevo.aparte.feature.meeting.ComposerState
import com.dralevo.aparte.feature.meeting.InfoPanel
import com.dralevo.aparte.feature.meeting.MeetingFocus
import com.dralevo.aparte.feature.meeting.MeetingInfo
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingPane
import com.dralevo.aparte.feature.meeting.MeetingStrings
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NameSuggestionState
import com.dralevo.aparte.feature.meeting.NameSuggestions
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NoteActions
import com.dralevo.aparte.feature.meeting.NoteSheets
import com.dralevo.aparte.feature.meeting.NotesPanel
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.NotesUiState
import com.dralevo.aparte.feature.meeting.PrepRoom
import com.dralevo.aparte.feature.meeting.PrepStrings
import com.dralevo.aparte.feature.meeting.SentenceFixer
import com.dralevo.aparte.feature.meeting.ViewerState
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
import com.dralevo.aparte.feature.recorder.RecorderControls
import com.dralevo.aparte.feature.recorder.RecorderNotice
import com.dralevo.aparte.feature.recorder.RecorderOverlays
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderStatus
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.PanelRange
import com.dralevo.aparte.ui.designsystem.PanelSide
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.ResizeHandle
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.ToolbarTitle
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.Transfer
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.floatingPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch


// Default width of the sidebar panel.
internal val SidebarWidth = PanelRanges.SIDEBAR.default

// Height of the window's title bar row.
internal val TitleBarHeight = 68.dp

// Height of the window toolbar row (see [windowToolbar]).
internal val ToolbarHeight = 52.dp

// Height of the sidebar's top bar.
internal val SidebarBarHeight = 28.dp

// Top inset of the sidebar's top bar.
internal val SidebarBarTop = 12.dp

// Height of the transcript's title bar.
internal val TranscriptBarHeight = 56.dp

// Duration of the sidebar animation, in milliseconds.
private const val SIDEBAR_ANIMATION_MS = 220

// Makes the surface a drop target for imports. The modifier is inert unless the
// presenter reports that importing is available. While something is dragged over
// it, the surface gets an accent tint and border.
@Composable
private fun Modifier.importDrop(library: LibraryPresenter): Modifier {
    // When importing is unavailable, the receiver is returned unchanged, so no drop target is
    // registered and no hover state is kept for this call site.
    if (!library.importing) return this
    // Hover state is set by the drop target's onHover callback: true while files are dragged over
    // the surface, false when they leave.
    var hovering by remember { mutableStateOf(false) }
    // The accent is read during composition, so the tint and border follow the current design
    // system colours.
    val accent = Mac.colors.accent
    // The drop lambda short-circuits: importFiles runs only when imports accepts the dropped
    // files, and the lambda yields false otherwise. Only files are accepted, because filesOnly is
    // set.
    return this
        .dropTarget(
            onHover = { hovering = it },
            filesOnly = true,
            onDrop = { transfer, _ ->
                library.imports(transfer.files) &&
                    library.importFiles(transfer.files, null)
            },
        )
        .then(
            if (hovering) {
                // While hovering, the surface gets a 5% alpha accent background and a 2dp border
                // at 70% alpha. The test tag exists only during hover, so tests can detect the
                // hover highlight.
                Modifier
                    .testTag("content-import-drop")
                    .background(accent.copy(alpha = 0.05f))
                    .border(2.dp, accent.copy(alpha = 0.7f))
            } else {
                // An empty Modifier leaves the chain untouched while nothing is dragged over the
                // surface.
                Modifier
            },
        )
}

/**
 * The toolbar's vertical footprint is PanelInsets.Gap plus ToolbarHeight (52dp). The horizontal
 * padding comes from the caller. For example, the meeting toolbar passes titleBarInset clamped to
 * at least 8dp while the sidebar is collapsed, or 14dp otherwise, with the default 12dp end
 * padding.
 */
internal fun Modifier.windowToolbar(start: Dp, end: Dp = 12.dp): Modifier =
    fillMaxWidth()
        // The shared gap separates the toolbar row from the window's top edge.
        .padding(top = PanelInsets.Gap)
        .height(ToolbarHeight)
        .padding(start = start, end = end)

/**
 * Root composable of the main window. Null optional presenters switch off their features: no
 * calendar, chat, note page, assistant cards, notes or info panel. Each flow is collected into
 * both a State reference and a snapshot value. The value drives the branches decided in this
 * composition. The reference is handed to effects and children so that they read the latest value
 * later, not the one captured when they were launched.
 */
@Composable
internal fun MainLayout(
    recorder: RecorderPresenter,
    control: RecorderControl,
    corrections: SpeakerCorrections,
    library: LibraryPresenter,
    viewer: MeetingViewer,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
    searchFocus: FocusRequester = remember { FocusRequester() },
    assistant: AssistantPresenter? = null,
    openSettings: () -> Unit = {},
    titleBarInset: Dp = 0.dp,
    window: MainWindowState = remember { MainWindowState() },
    translucent: Boolean = false,
    bar: Boolean? = null,
    onToggleBar: () -> Unit = {},
    naming: NamingWatcher? = null,
    auto: AutoAgents? = null,
    notes: NotesPresenter? = null,
    info: MeetingInfoPresenter? = null,
    sentenceFix: SentenceFix? = null,
    note: NotePresenter? = null,
    noteAssistant: NoteAssistant? = null,
    openTemplate: (String) -> Unit = { },
    liveWindow: ((MeetingId) -> Unit)? = null,
    overlays: Boolean = true,
    embeds: TranscriptEmbeds? = null,
    agenda: (@Composable () -> Unit)? = null,
    calendar: CalendarPresenter? = null,
    openAccounts: () -> Unit = {},
    generalChat: GeneralChat? = null,
    recognizeVoices: Boolean = false,
    openAudit: ((String) -> Unit)? = null,
) {
    // The reference is kept as well as the value, because applyRecordingState and the toolbar
    // helpers read recorderStateRef.value at the moment they run.
    val recorderStateRef = recorder.state.collectAsState()
    val recorderState = recorderStateRef.value
    // The scope is tied to this composable and is used by openNoteLink to launch a meeting lookup
    // when a meeting link in a note is followed.
    val scope = rememberCoroutineScope()
    // This stays null when no AutoAgents is supplied, so the toolbar shows no auto-agents status.
    val autoStatus = auto?.status?.collectAsState()?.value

    val snapshotRef = control.snapshot.collectAsState()
    val snapshot = snapshotRef.value
    val libraryStateRef = library.state.collectAsState()
    val libraryState = libraryStateRef.value
    val viewerStateRef = viewer.state.collectAsState()
    val viewerState = viewerStateRef.value
    // active is set only while recording, paused or finalizing. session also covers Done and
    // Interrupted, so a just-finished recording can still be shown as the live meeting.
    val active = activeMeeting(snapshot.state)
    val session = sessionMeeting(snapshot.state)
    // Holds the session meeting the user closed while nothing was being recorded. It is compared
    // with session below to hide that finished session from the live view.
    var dismissedLive by remember { mutableStateOf<MeetingId?>(null) }
    // The session stays shown unless it was dismissed while not being the active meeting.
    val live = session?.takeIf {
        // Example: session M1 is Done, active is null, and the user closes it, so dismissedLive
        // becomes M1 and live becomes null. When recording M2 starts, session is M2, which differs
        // from dismissedLive, so live is M2 again. With a separate live window, live is always
        // null here.
        liveWindow == null && (it == active || it != dismissedLive)
    }

    // This reruns only when the active meeting changes, including when it becomes null after a
    // recording ends.
    LaunchedEffect(active) { applyActiveMeeting(library, active, liveWindow) }
    // The effect is keyed on the recording phase only. The helper receives the state reference so
    // it sees the full current recorder state when it runs.
    LaunchedEffect(recorderState.phase) { applyRecordingState(library, recorderStateRef) }
    // The meeting the library reports as opened. It is compared with active below so an opened
    // meeting can be handed to the live window.
    val opened = libraryState.opened
    val openedId = opened?.meetingId
    // The opened meeting moves to the live window when it is the active one.
    LaunchedEffect(openedId, active) { closeOpenedMeeting(liveWindow, active, library, libraryStateRef) }
    // This reruns whenever the opened entry or the live meeting changes, keeping the viewer
    // aligned with what the library opened.
    LaunchedEffect(opened, live) { syncOpenedMeeting(liveWindow, active, live, viewer, libraryStateRef) }

    // The live view is used when nothing is selected or when the selection is the live meeting
    // itself. With nothing selected and no live meeting, contentScreen reports HOME.
    val showLive = libraryState.selected == null || libraryState.selected == live
    // Both values stay null without a note presenter, so the note branch below can never be taken.
    val noteState = note?.state?.collectAsState()?.value
    val noteLock = note?.lockState?.collectAsState()?.value
    // The library's page is ignored without a note presenter, which keeps showNote false.
    val pageId = libraryState.page.takeIf { note != null }
    // followNotePage reruns when the presenter or the page changes. With a null page, it receives
    // null.
    LaunchedEffect(note, pageId) { followNotePage(note, pageId) }
    // This reruns each time the library's opening value changes. The helper reads the rest of the
    // library state through the reference.
    LaunchedEffect(libraryState.opening) { markNoteAssistantOpening(window, libraryStateRef) }

    // A note page is shown only once the note presenter has produced state for it.
    val showNote = pageId != null && noteState != null
    val calendarState = calendar?.state?.collectAsState()?.value
    // Without a calendar presenter, calendarState is null and the calendar is treated as closed.
    val showCalendar = calendarState?.open ?: false
    // This reruns when the calendar opens or closes. The helper receives the flag and decides what
    // to do with the library.
    LaunchedEffect(showCalendar) { closeLibraryForCalendar(showCalendar, library) }
    // A change of selected meeting or page gives closeCalendarPresenter a chance to close the
    // calendar.
    LaunchedEffect(libraryState.selected, libraryState.page) {
        closeCalendarPresenter(calendar, libraryStateRef)
    }
    val chatState = generalChat?.state?.collectAsState()?.value
    // General chat is the fallback. It shows only when chat state exists and no calendar, note
    // page, selected meeting or live session claims the content area.
    val showChat = chatState != null && !showCalendar && !showNote &&
        libraryState.selected == null && live == null
    val assistantState = assistant?.state?.collectAsState()?.value
    val notesState = notes?.state?.collectAsState()?.value
    val infoState = info?.state?.collectAsState()?.value
    // A MutableState rather than a plain value, so focusOn can write a new jump target that the
    // live MeetingPane reads on its next composition.
    val liveFocus = remember { mutableStateOf<MeetingFocus?>(null) }
    // A counter used as the request id of segment jumps. It only grows, so each jump differs from
    // every earlier one.
    var requests by remember { mutableStateOf(0L) }

    // shown feeds the assistant, notes, naming and fixer. In live mode it is the live id;
    // otherwise it is the viewer's meeting id. shownId uses the library selection instead, because
    // rows are looked up by what the library selected.
    val shown = if (showLive) live else viewerState.meetingId
    val shownId = if (showLive) live else libraryState.selected
    // A linear search through every row of every section; it takes the first row whose id matches.
    // shownRow is null when shownId is null or no row matches.
    val shownRow = libraryState.sections.asSequence().flatMap { it.rows }.firstOrNull { it.id == shownId }

    // While a meeting is active, the dismissed session keeps whatever value it already held; the
    // library closes either way.
    val closeAction: () -> Unit = {
        if (active == null) dismissedLive = session
        library.close()
    }

    // A new flow is created only when the watcher or the shown meeting changes. Without either, a
    // one-value flow of an empty NameSuggestionState is used.
    val suggestionFlow = remember(naming, shown) {
        shown?.let { naming?.observe(it) } ?: flowOf(NameSuggestionState())
    }
    // Starts from an empty NameSuggestionState until the flow emits, so the first frame renders
    // without suggestions.
    val suggestionState by suggestionFlow.collectAsState(NameSuggestionState())
    // This is null unless both a watcher and a shown meeting exist. The reject and dismiss
    // callbacks are remembered per watcher and meeting, so they keep their identity across
    // recompositions.
    val nameSuggestions = naming?.let { watcher ->
        shown?.let { id ->
            NameSuggestions(
                byPerson = suggestionState.byPerson,
                status = suggestionState.status,
                onReject = remember(watcher, id) { { given: Int -> watcher.reject(id, given) } },
                onDismiss = remember(watcher, id) { { watcher.dismiss(id) } },
            )
        }
    }

    // Falls back to a flow of false when no SentenceFix is supplied, so fixAvailable stays false.
    val fixFlow = remember(sentenceFix) { sentenceFix?.observeAvailable() ?: flowOf(false) }
    val fixAvailable by fixFlow.collectAsState(false)
    // Rebuilt whenever the skill, the shown meeting or availability changes. It is non-null only
    // while the skill reports it is available and a meeting is shown.
    val fixer: SentenceFixer? = remember(sentenceFix, shown, fixAvailable) {
        val available = sentenceFix?.takeIf { fixAvailable }
        if (available != null && shown != null) SegmentSentenceFixer(available, shown) else null
    }

    // Runs after every successful composition and publishes the shown row to the window state. It
    // publishes null while a note page or the calendar covers the meeting content.
    SideEffect {
        window.meeting = shownRow.takeIf { !showNote && !showCalendar }
    }

    // The live formatter is rebuilt only when the session start time or the time format changes.
    val liveTime = remember(snapshot.startedAtEpochMs, timeFormat) {
        MeetingStrings.speechTime(snapshot.startedAtEpochMs, timeFormat)
    }
    // The past-meeting formatter is keyed on the viewer's start time, so it is rebuilt when
    // another meeting is opened.
    val pastTime = remember(viewerState.startedAtEpochMs, timeFormat) {
        MeetingStrings.speechTime(viewerState.startedAtEpochMs, timeFormat)
    }

    // The assistant and the notes follow the shown meeting; while it is the live one, the session's
    // elapsed time anchors them.
    LaunchedEffect(assistant, notes, shown, active, showLive) {
        // Keys include active and showLive, so switching between live and past, or starting and
        // stopping a recording, re-points the assistant and notes.
        followShownMeeting(showLive, active, assistant, shown, notes, control)
    }

    // Each jump gets a fresh request id. A past meeting opens in the viewer; otherwise the live
    // transcript takes the focus, so two jumps to the same segment still differ by request id.
    val focusOn: (Long) -> Unit = { segmentId ->
        requests += 1
        val past = viewerState.meetingId
        if (!showLive && past != null) {
            // The past meeting reopens in the viewer with the new request id, so the viewer can
            // tell this jump apart from an earlier jump to the same segment.
            viewer.open(past, segmentId, requests)
        } else {
            // Live mode, or no past meeting in the viewer: the jump becomes a MeetingFocus read by
            // the live MeetingPane.
            liveFocus.value = MeetingFocus(segmentId, requests)
        }
    }
    // The assistant actions below are remembered with only some keys. Reading focus through
    // rememberUpdatedState lets their citation callback always call the latest focusOn, which sees
    // the current showLive and viewer meeting.
    val focus by rememberUpdatedState(focusOn)

    // Reruns when the info presenter, the shown meeting or the open side panel changes. Opening
    // the info tab can then trigger a load for the current meeting.
    LaunchedEffect(info, shown, window.panel) { followInfoPanel(info, shown, window) }
    LaunchedEffect(notes, libraryState.panel) {
        // A pending panel request is acknowledged to the library once applied.
        openNotesPanel(notes, window, library, libraryStateRef)
    }

    // Remembered per notes presenter and window, so the pane receives the same NoteActions object
    // between recompositions.
    val noteActions: NoteActions? = remember(notes, window) {
        notes?.let { presenter -> MainNoteActions(window, presenter) }
    }
    // Notes state is used only when it belongs to the shown meeting. Example: notes state for M1
    // while M2 is shown gives an empty map, so stale markers never appear on M2.
    val noted = notesState?.takeIf { it.meetingId != null && it.meetingId == shown }?.noted ?: emptyMap()

    // Rebuilt when the assistant, live mode or viewer meeting changes. Citation taps go through
    // focus, which jumps to the cited segment.
    val actions = remember(assistant, showLive, viewerState.meetingId) {
        assistant?.let { presenter ->
            assistantActions(presenter, openSettings) { citation: Citation -> focus(citation.segmentId) }
        }
    }
    // Cards follow the same rule as noted: an empty list unless the assistant state is for the
    // shown meeting.
    val cards = assistantState?.takeIf { it.meetingId != null && it.meetingId == shown }?.cards ?: emptyList()
    // The composer is offered whenever some meeting is shown, without checking which meeting the
    // assistant state belongs to.
    val composerState = assistantState?.takeIf { shown != null }?.composer

    // With reduce motion on, the sidebar snaps between shown and hidden instead of animating over
    // 220 ms.
    val reduceMotion = Mac.accessibility.reduceMotion
    val sizes = window.sizes
    // An animated fraction from 0 (hidden) to 1 (shown). It multiplies the full sidebar width in
    // the layout below.
    val sidebarShown by animateFloatAsState(
        if (window.sidebarVisible) 1f else 0f,
        animationSpec = if (reduceMotion) snap() else tween(SIDEBAR_ANIMATION_MS),
    )
    // The collapsed flag turns true only when the animation reaches 0. While hiding, the sidebar
    // stays composed and shrinks, and the toolbar switches to its collapsed items only at the end.
    val sidebarCollapsed = sidebarShown <= 0f
    // The range of the end panel, or null when there is none. Example: on a note page with a note
    // assistant that the window has open, the NOTE_ASSISTANT range applies. On a meeting,
    // SIDE_PANEL applies only with an open panel kind and a matching row.
    val endRange: PanelRange? = when {
        showCalendar -> PanelRanges.SIDE_PANEL.takeIf { calendarState?.panel == true }
        showNote -> PanelRanges.NOTE_ASSISTANT.takeIf { noteAssistant != null && window.noteAssistant }
        else -> PanelRanges.SIDE_PANEL.takeIf { window.panel != null && shownRow != null }
    }
    // On a note page the stored note-assistant width is used; everywhere else, including the
    // calendar, the stored side-panel width is used.
    val endWidth = if (showNote && !showCalendar) sizes.noteAssistant else sizes.sidePanel
    // Counts the search requests already handled. It is compared with window.searchRequests to
    // detect a new one.
    var handledReveal by remember { mutableStateOf(0) }
    val requestedReveal = window.searchRequests
    // A search request first reveals a collapsed sidebar, then focuses the search field.
    LaunchedEffect(requestedReveal, sidebarCollapsed) {
        // Each search request is handled once. A collapsed sidebar is revealed first. The effect
        // then reruns when `sidebarCollapsed` turns false, and only then is the request marked
        // handled and the field focused.
        if (requestedReveal == handledReveal) return@LaunchedEffect
        if (sidebarCollapsed) {
            window.sidebarVisible = true
        } else {
            handledReveal = requestedReveal
            // The search field lives inside the sidebar, so focus can be requested only once the
            // sidebar is composed.
            searchFocus.requestFocus()
        }
    }
    // With the sidebar collapsed, content clears the title bar inset (at least 8dp). With the
    // sidebar visible, a fixed 14dp is used.
    val topInset = if (sidebarCollapsed) titleBarInset.coerceAtLeast(8.dp) else 14.dp

            // The constraints supply maxWidth, which PanelFit needs in order to fit the sidebar
            // and end panel into the window.
            BoxWithConstraints(modifier.fillMaxSize()) {
                // The fit is computed with the stored sidebar width and its range, so the
                // sidebar's fitted width and drag limit account for the end panel.
                val shownFit = PanelFit.of(maxWidth, sizes.sidebar, PanelRanges.SIDEBAR, endWidth, endRange)
                val sidebarFull = shownFit.start.width
                // Example: a fitted width of 260dp at fraction 0.5 gives a 130dp slot. MainSidebar
                // keeps its full width and is clipped, so its content slides instead of reflowing.
                val sidebarWidth = sidebarFull * sidebarShown
                // This follows the target visibility, not the animation. Once hiding starts, the
                // end panel is fitted as if there were no sidebar, with zero width and no start
                // range.
                val end =
                    if (window.sidebarVisible) shownFit.end
                    else PanelFit.of(maxWidth, 0.dp, null, endWidth, endRange).end
                // Children are laid out left to right: sidebar, its resize handle, then whichever
                // content branch applies.
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    // Neither the sidebar nor its handle is composed once fully collapsed, which
                    // also removes the search field from the tree.
                    if (!sidebarCollapsed) {
                        // The box gets the animated width and clips the full-width column inside
                        // it.
                        Box(
                            Modifier.testTag("sidebar")
                                .accessibilityTransparent()
                                .width(sidebarWidth)
                                .fillMaxHeight()
                                .clipToBounds()
                                .floatingPanel(PanelInsets.Start, translucent),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The sidebar is reported as the library screen.
                            TrackedScreen(ScreenId.LIBRARY) {
                                // sidebarFull is passed so the column inside keeps a fixed width
                                // while its box animates.
                                MainSidebar(
                                    sidebarFull, titleBarInset, recorder, library, liveWindow, active,
                                    window, recorderStateRef, searchFocus, agenda ?: {}, chatState,
                                    libraryStateRef, showChat, calendar,
                                )
                            }
                        }
                        // The handle is registered under the library screen with viewed set to
                        // false. It writes dragged widths into the stored sizes.
                        TrackedScreen(ScreenId.LIBRARY, viewed = false) {
                            SidebarResizeHandle(sidebarFull, sizes, shownFit)
                        }
                    }
                    // The calendar takes precedence over chat, note pages and meetings whenever it
                    // is open and its state has been collected.
                    if (showCalendar && calendar != null && calendarState != null) {
                        // Receives the end frame and top inset computed above, plus slot lambdas
                        // for the top bar and overlays, so the calendar shares the same window
                        // chrome.
                        CalendarContent(
                            calendar,
                            calendarState,
                            timeFormat,
                            window,
                            end,
                            topInset,
                            { CalendarTopBar(sidebarCollapsed, window, recorder, liveWindow, active, library, recorderStateRef) },
                            openAccounts,
                            openAccounts,
                            { CalendarOverlays(overlays, recorder, recorderStateRef) },
                        )
                    } else if (showChat && generalChat != null && chatState != null) {
                        // Remembered per library, note presenter and template opener, so
                        // GeneralChatContent receives a stable callback.
                        val openFound: (FoundSource) -> Unit =
                            remember(library, note, openTemplate) {
                                { found: FoundSource -> openSource(library, note, openTemplate, found) }
                            }
                        // The copy callback exists only with an assistant. Page selection goes
                        // straight to the library presenter.
                        GeneralChatContent(
                            generalChat,
                            chatState,
                            topInset,
                            openFound,
                            openSettings,
                            { GeneralChatTopBar(sidebarCollapsed, window, recorder, liveWindow, active, library, recorderStateRef) },
                            { GeneralChatNotice(recorderStateRef) },
                            { GeneralChatOverlays(overlays, recorder, recorderStateRef) },
                            assistant?.let { presenter ->
                                remember(presenter) { { text: String -> copyAssistantText(presenter, text) } }
                            },
                            remember(library) { library::selectPage },
                        )
                    } else if (showNote && note != null && noteState != null && pageId != null) {
                        // Without a transcript source, embed is null and no recording card is
                        // offered inside notes.
                        val embed = embeds?.let { source ->
                            @Composable { uid: String, title: String ->
                                TranscriptSection(source, control, recorder, liveWindow, library, recorderStateRef, uid, title)
                            }
                        }
                        // The link handler is remembered per assistant, scope, note and library.
                        // The recording starter is remembered per recorder, note state, page and
                        // note assistant, so a new page or group id yields a new starter.
                        NoteContent(
                            note,
                            noteState,
                            pageId,
                            noteAssistant,
                            library,
                            libraryState,
                            window,
                            end,
                            topInset,
                            remember(assistant, scope, note, library) {
                                { url: String -> openNoteLink(note, library, assistant, scope, url) }
                            },
                            openSettings,
                            closeAction,
                            { NoteTopBar(sidebarCollapsed, window, recorder, liveWindow, active, library, recorderStateRef) },
                            { RecorderOverlays(overlays, recorder, recorderStateRef) },
                            remember(recorder, noteState, note, pageId, noteAssistant) {
                                { place: NotePlace -> startNoteRecording(recorder, noteState, note, pageId, noteAssistant, place) }
                            },
                            openTemplate,
                            embed,
                        )
                    } else {
                        // A planned row maps to the prep screen; otherwise contentScreen picks
                        // meeting, live or home. shown is passed along with the screen id.
                        TrackedScreen(contentScreen(showLive, live, shownRow?.status == MeetingStatus.PLANNED), shown) {
                            // This receives both snapshot values and State references. Children
                            // read the references when they compose, so they see the latest state.
                            MainLayoutContent(
                                window = window,
                                collapsed = sidebarCollapsed,
                                titleBarInset = titleBarInset,
                                shownRow = shownRow,
                                library = library,
                                recorder = recorder,
                                liveWindow = liveWindow,
                                active = active,
                                recorderState = recorderStateRef,
                                bar = bar,
                                notes = notes,
                                assistant = assistant,
                                onToggleBar = onToggleBar,
                                close = closeAction,
                                showLive = showLive,
                                auto = auto,
                                viewerState = viewerStateRef,
                                autoStatus = autoStatus,
                                live = live,
                                corrections = corrections,
                                cards = cards,
                                composer = composerState,
                                actions = actions,
                                liveTime = liveTime,
                                suggestions = nameSuggestions,
                                noteActions = noteActions,
                                noted = noted,
                                fixer = fixer,
                                recognizeVoices = recognizeVoices,
                                assistantState = assistantState,
                                viewer = viewer,
                                pastTime = pastTime,
                                overlays = overlays,
                                snapshot = snapshotRef,
                                liveFocus = liveFocus,
                                end = end,
                                notesState = notesState,
                                info = info,
                                sizes = sizes,
                                focusOn = focusOn,
                                infoState = infoState,
                                timeFormat = timeFormat,
                                openAudit = openAudit,
                            )
                        }
                    }
                }
                // The library's sheets (rename, move, delete and the rest) sit over the whole
                // layout.
                TrackedScreen(ScreenId.LIBRARY, viewed = false) {
                    // The sheets are composed after the content row, so they are drawn above it.
                    LibraryPaneContent(library, libraryStateRef)
                }

                // The note sheets need both the presenter and its state. If either is null, a
                // pending note sheet is ignored here.
                if (notes != null && notesState != null) {
                    // Registered under the meeting-notes screen, with viewed set to false.
                    TrackedScreen(ScreenId.MEETING_NOTES, viewed = false) {
                        // Receives the current notes state and its presenter.
                        NoteSheetsContent(notesState, notes)
                    }
                }
            }
}

// Parts of the MainLayout composable: the main content row with its toolbar,
// conversation column and side panel, plus the library and note sheets.
@Composable
private fun RowScope.MainLayoutContent(
  window: MainWindowState,
  collapsed: Boolean,
  titleBarInset: Dp,
  shownRow: LibraryRow?,
  library: LibraryPresenter,
  recorder: RecorderPresenter,
  liveWindow: ((MeetingId) -> Unit)?,
  active: MeetingId?,
  recorderState: State<RecorderUiState>,
  bar: Boolean?,
  notes: NotesPresenter?,
  assistant: AssistantPresenter?,
  onToggleBar: () -> Unit,
  close: () -> Unit,
  showLive: Boolean,
  auto: AutoAgents?,
  viewerState: State<ViewerState>,
  autoStatus: AutoStatus?,
  live: MeetingId?,
  corrections: SpeakerCorrections,
  cards: List<AssistantCard>,
  composer: ComposerState?,
  actions: AssistantActions?,
  liveTime: (Long) -> String,
  suggestions: NameSuggestions?,
  noteActions: NoteActions?,
  noted: Map<Long, Long>,
  fixer: SentenceFixer?,
  recognizeVoices: Boolean,
  assistantState: AssistantUiState?,
  viewer: MeetingViewer,
  pastTime: (Long) -> String,
  overlays: Boolean,
  snapshot: State<SessionSnapshot>,
  liveFocus: MutableState<MeetingFocus?>,
  end: PanelFrame,
  notesState: NotesUiState?,
  info: MeetingInfoPresenter?,
  sizes: PanelSizes,
  focusOn: (Long) -> Unit,
  infoState: MeetingInfo?,
  timeFormat: TimeFormat,
  openAudit: ((String) -> Unit)?,
) {
  // A RowScope extension, so weight(1f) lets the content take all width left after the sidebar and
  // its handle.
  Row(
    modifier = Modifier
      .testTag("content")
      .accessibilityTransparent()
      .weight(1f)
      .background(Mac.colors.textBackground),
  ) {
    // The column takes the width left over after the side panel and its handle.
    Column(modifier = Modifier.weight(1f)) {
      // Leading items appear only while the sidebar is collapsed. The toolbar's start padding
      // follows the same collapsed rule as topInset.
      ToolbarRow(
        modifier = Modifier
          .testTag("toolbar")
          .accessibilityToolbar(MainLayoutStrings.MEETING_BAR)
          .windowToolbar(if (collapsed) titleBarInset.coerceAtLeast(8.dp) else 14.dp),
        leading = { CollapsedToolbarItems(collapsed, window, recorder, liveWindow, active, library, recorderState) },
        center = { ToolbarRowItems(recorder, liveWindow, recorderState, library, shownRow, showLive, viewerState, auto, autoStatus) },
        trailing = { ConversationToolbarItems(window, shownRow, bar, notes, assistant, onToggleBar, close, recorderState, library, showLive, active) })
      // A window-level notice sits between the toolbar and the conversation.
      WindowNotice()
      // The conversation box fills the height left below the toolbar and notice.
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxWidth()
          .accessibilityGroup(MainLayoutStrings.CONVERSATION)
          // Files can be dropped for import only while no meeting is shown.
          .then(if (shownRow == null) Modifier.importDrop(library) else Modifier),
      ) {
        // The live session, a planned meeting's prep room, or the viewed meeting.
        if (showLive) {
          // Keyed on the live id, so pane state such as scroll is reset when a different session
          // becomes live.
          key(live) {
            // While a separate live window is open, this pane shows no transcript.
            MeetingPane(
              sentences = snapshot.value.sentences.takeIf { liveWindow == null } ?: emptyList(),
              speakers = snapshot.value.speakers.takeIf { liveWindow == null } ?: emptyList(),
              review = snapshot.value.review.takeIf { liveWindow == null },
              corrections = corrections,
              focus = liveFocus.value,
              cards = cards,
              composer = composer,
              assistant = actions,
              time = liveTime,
              suggestions = suggestions,
              notes = noteActions,
              noted = noted,
              fixer = fixer,
              recognizeVoices = recognizeVoices,
              voices = snapshot.value.voices,
            )
          }
        } else if (shownRow?.status == MeetingStatus.PLANNED && assistant != null &&
          assistantState != null && composer != null
        ) {
          // Keyed on the planned row's id, so switching between planned meetings gives a fresh
          // prep room.
          key(shownRow.id) {
            // Start begins recording the planned meeting by id; Cancel starts the library's cancel
            // flow for it.
            PrepRoom(
              cards = cards,
              composer = composer,
              actions = actions!!,
              prep = assistantState.prep,
              onReply = remember(assistant) { assistant::reply },
              onStart = remember(recorder, shownRow) { { recorder.startPlanned(shownRow.id) } },
              onCancel = remember(library, shownRow) { { library.startCancel(shownRow.id) } },
            )
          }
        } else {
          // Keyed on the viewer's meeting, so pane state resets when another past meeting is
          // opened.
          key(viewerState.value.meetingId) {
            // Speakers are derived from the sentences: non-null, deduplicated and sorted. Example:
            // speakers 2, null, 1, 2 give [1, 2].
            MeetingPane(
              sentences = viewerState.value.sentences,
              speakers = viewerState.value.sentences.mapNotNull { it.speaker }.distinct().sorted(),
              header = viewerState.value.header,
              focus = viewerState.value.focus,
              edits = viewer,
              cards = cards,
              composer = composer,
              assistant = actions,
              time = pastTime,
              suggestions = suggestions,
              notes = noteActions,
              noted = noted,
              fixer = fixer,
              recognizeVoices = recognizeVoices,
              voices = viewerState.value.voices,
            )
          }
        }
        // Recorder overlays sit over the conversation.
        RecorderOverlays(overlays, recorder, recorderState)
      }
    }
    // The side panel opens only while a meeting is shown.
    val panelKind = window.panel?.takeIf { shownRow != null }
    // The panel is composed only when a panel kind is open and a row is shown.
    if (panelKind != null) {
      // The handle is tracked under the panel's own screen and is sized from the fitted end frame.
      TrackedScreen(panelKind.screen, viewed = false) { SidePanelResizeHandle(sizes, end) }
      // Closing clears the window's panel kind, which removes the panel on the next composition.
      // The lambda is remembered per window.
      val panel = remember(window) { { window.panel = null } }
      // The notes tab needs both the presenter and its state. The info tab needs only the
      // presenter; the info state may be null.
      SidePanelView(panel = panelKind, onClose = panel, width = end.width, notes = if (notes != null && notesState != null) {
        {
          // Passes live mode and both formatters; mainLayoutNotesPanel picks the formatter that
          // matches.
          mainLayoutNotesPanel(notesState, notes, showLive, liveTime, pastTime, focusOn, assistant)
        }
      } else null, info = if (info == null) null else {
        { mainLayoutInfoPanel(infoState, timeFormat, openAudit) }
      })
    }
  }
}

/**
 * Reads the current library state and hands it, together with the presenter, to the library's
 * sheets.
 */
@Composable
private fun LibraryPaneContent(
  library: LibraryPresenter,
  libraryState: State<LibraryUiState>,
) {
  // The sheets receive the snapshot value read at this recomposition.
  LibrarySheets(libraryState.value, library)
}

/**
 * Forwards the notes state and presenter, which MainLayout has already checked for null, to the
 * note sheets.
 */
@Composable
private fun NoteSheetsContent(
  notesState: NotesUiState,
  notes: NotesPresenter,
) {
  // The note sheets decide from this state which of their sheets to show.
  NoteSheets(notesState, notes)
}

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
    // The label flips between hide and show to match the current visibility. The tap toggles the
    // window state, which starts the sidebar animation.
    ToolbarButton(
        glyph = Glyph.SIDEBAR,
        label = if (window.sidebarVisible) MenuStrings.HIDE_SIDEBAR else MenuStrings.SHOW_SIDEBAR,
        onClick = window::toggleSidebar,
        modifier = Modifier.testTag("sidebar-button"),
        iconSize = ToolbarButtonDefaults.LargeIcon,
        element = ElementId.TOGGLE_SIDEBAR,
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
    active: MeetingId?,
) {
    // Exactly one of the two controls is shown: the full controls in the main window, or the pill
    // when a separate live window exists.
    when {
        // Without a live window, the full recorder controls are shown.
        liveWindow == null -> RecorderControls(state, recorder)
        // remember(liveWindow, active) keeps one tap handler per window and meeting.
        else -> LivePill(
            state = state,
            onOpen = remember(liveWindow, active) { { active?.let(liveWindow) ?: Unit } },
        )
    }
}

/** Lock menu entries for a library row; empty when no note presenter is available. */
private fun pageLockMenuFor(
    note: NotePresenter?,
    noteLock: NoteLockState,
    library: LibraryPresenter,
    row: PageRow,
) = note?.let { pageLockMenu(row.id, row.locked, noteLock, library::selectPage, it) } ?: emptyList()

/**
 * Runs in the sidebar column's scope, so the pane can take weight(1f) below the fixed bar.
 */
@Composable
private fun libraryColumnContent(
    library: LibraryPresenter,
    column: ColumnScope,
    searchFocus: FocusRequester,
    agenda: @Composable () -> Unit,
    chatState: GeneralChatUiState?,
    libraryState: State<LibraryUiState>,
    showChat: Boolean,
    calendar: CalendarPresenter?,
) = with(column) {
    // The library state is read once and reused for the pane state.
    val lib = libraryState.value
    // The pane fills the column below the bar; the agenda slot is passed as its pin button.
    LibraryPane(
        state = lib,
        presenter = library,
        modifier = Modifier.weight(1f).fillMaxWidth(),
        searchFocusRequester = searchFocus,
        pinButton = agenda,
        chatPane = chatState?.let { s ->
            {
                // Tapping the chat row clears both the calendar and the library selection. With no
                // calendar and no selection, showChat can become true, unless a note page or a
                // live session is shown.
                val close = remember(calendar, library) {
                    {
                        // The calendar presenter is optional, so this call is skipped without one.
                        calendar?.close()
                        // Closing the library clears the selection that would otherwise keep chat
                        // hidden.
                        library.close()
                    }
                }
                // The row is highlighted while chat is showing, and it displays the number of chat
                // entries.
                GeneralChatRow(
                    selected = showChat,
                    questions = s.entries.size,
                    onClick = close,
                )
            }
        },
    )
}

/**
 * The sidebar's full-width content: a fixed top bar followed by the library column.
 */
@Composable
private fun MainSidebar(
    sidebarFull: Dp,
    titleBarInset: Dp,
    recorder: RecorderPresenter,
    library: LibraryPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    active: MeetingId?,
    window: MainWindowState,
    recorderState: State<RecorderUiState>,
    searchFocus: FocusRequester,
    agenda: @Composable () -> Unit,
    chatState: GeneralChatUiState?,
    libraryState: State<LibraryUiState>,
    showChat: Boolean,
    calendar: CalendarPresenter?,
) {
    // Unbounded wrapContentWidth plus requiredWidth keep the column at its full width even when
    // the animated parent box is narrower. The width excludes the shared gap and is clamped at
    // 0dp.
    Column(
        Modifier
            .wrapContentWidth(Alignment.Start, unbounded = true)
            .requiredWidth((sidebarFull - PanelInsets.Gap).coerceAtLeast(0.dp))
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed bar above the page list; its controls sit at the end.
        Row(
            Modifier
                .testTag("sidebar-bar")
                .accessibilityToolbar(MainLayoutStrings.RECORDING_BAR)
                .fillMaxWidth()
                .padding(top = SidebarBarTop)
                .height(SidebarBarHeight)
                .padding(start = (titleBarInset - PanelInsets.Gap).coerceAtLeast(0.dp), end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer takes all free space and pushes the recorder slot and buttons to the end
            // of the bar.
            Spacer(Modifier.weight(1f))
            // The recorder slot reads the state reference at composition time to get the current
            // recorder state.
            RecorderSlot(recorderState.value, recorder, liveWindow, active)
            SidebarButton(window)
            // The new button is last in the bar.
            NewButton(recorder, library)
        }
        // The column scope is passed explicitly so the pane can use weight inside it.
        libraryColumnContent(library, this, searchFocus, agenda, chatState, libraryState, showChat, calendar)
    }
}

/**
 * Writes the stored width. MainLayout reads it through window.sizes and fits it again on the next
 * composition.
 */
private fun setSidebarWidth(sizes: PanelSizes, width: Dp) {
    sizes.sidebar = width
}

/** The sidebar's resize handle, limited by the start panel's fitted width. */
@Composable
private fun SidebarResizeHandle(
    sidebarFull: Dp,
    sizes: PanelSizes,
    fit: PanelFit,
) {
    // Dragging is bounded by the SIDEBAR range and by the fit's start limit, so the sidebar cannot
    // crowd out the end panel.
    ResizeHandle(
        width = sidebarFull,
        range = PanelRanges.SIDEBAR,
        side = PanelSide.START,
        label = PanelStrings.SIDEBAR,
        onWidth = { setSidebarWidth(sizes, it) },
        limit = fit.start.limit,
        element = ElementId.RESIZE_SIDEBAR,
    )
}

/** The calendar tab's top bar actions: sidebar button, recorder slot and new button,
 *  only while the sidebar is collapsed. */
@Composable
private fun RowScope.CalendarTopBar(
    collapsed: Boolean,
    window: MainWindowState,
    recorder: RecorderPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    active: MeetingId?,
    library: LibraryPresenter,
    recorderState: State<RecorderUiState>,
) {
    // When the sidebar is visible, these controls already sit in its bar, so nothing is added
    // here.
    if (collapsed) {
        SidebarButton(window)
        RecorderSlot(recorderState.value, recorder, liveWindow, active)
        NewButton(recorder, library)
    }
}

/** The calendar tab's recorder overlays, when shown. */
@Composable
private fun CalendarOverlays(
    overlays: Boolean,
    recorder: RecorderPresenter,
    recorderState: State<RecorderUiState>,
) {
    // With overlays off, the calendar shows no recorder overlays.
    if (overlays) {
        RecorderOverlays(recorderState.value, recorder)
    }
}

/** Opens one assistant citation: a moment opens in its meeting; any other source
 *  opens through the note, if there is one. */
private fun openSource(
    library: LibraryPresenter,
    note: NotePresenter?,
    onOpenTemplate: (String) -> Unit,
    source: FoundSource,
) {
    // Moments go to the library by meeting and segment. Other sources are dropped when there is no
    // note presenter.
    when (source) {
        is FoundSource.Moment -> library.openMoment(source.meetingId, source.segmentId)
        else -> note?.let { openCitation(source, library, it, onOpenTemplate) }
    }
}

/** The general chat tab's top bar: the same chrome the meeting tabs show. */
@Composable
private fun RowScope.GeneralChatTopBar(
    collapsed: Boolean,
    window: MainWindowState,
    recorder: RecorderPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    active: MeetingId?,
    library: LibraryPresenter,
    recorderState: State<RecorderUiState>,
) {
    // This mirrors the calendar top bar: the controls appear only when the sidebar is collapsed.
    if (collapsed) {
        SidebarButton(window)
        RecorderSlot(recorderState.value, recorder, liveWindow, active)
        NewButton(recorder, library)
    }
}

/** The general chat tab's recorder notice. */
@Composable
private fun RowScope.GeneralChatNotice(recorderState: State<RecorderUiState>) {
    // Shows the notice for the current recorder state.
    RecorderNotice(recorderState.value)
}

/** The general chat tab's recorder overlays, when shown. */
@Composable
private fun GeneralChatOverlays(
    overlays: Boolean,
    recorder: RecorderPresenter,
    recorderState: State<RecorderUiState>,
) {
    // Overlays are gated by the same flag as elsewhere.
    if (overlays) {
        RecorderOverlays(recorderState.value, recorder)
    }
}

/** Copies an assistant reply's text. */
private fun copyAssistantText(
    assistant: AssistantPresenter,
    text: String,
) {
    // Delegates to the assistant presenter's copy action.
    assistant.copyText(text)
}

/** Opens a meeting in a live window when there is one, otherwise selects it in the library. */
private fun selectMeeting(
    liveWindow: ((MeetingId) -> Unit)?,
    library: LibraryPresenter,
    id: MeetingId,
) {
    // A separate live window, when present, takes the meeting instead of the main window's
    // library.
    if (liveWindow != null) {
        liveWindow(id)
    } else {
        library.select(id)
    }
}

/** A transcript card; a meeting opened from it goes through [selectMeeting]. */
@Composable
private fun TranscriptSection(
    source: TranscriptEmbeds,
    control: RecorderControl,
    recorder: RecorderPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    library: LibraryPresenter,
    recorderState: State<RecorderUiState>,
    uid: String,
    title: String,
) {
    // The trailing lambda receives the meeting id chosen from the card and routes it through
    // selectMeeting.
    TranscriptCard(uid, title, source, control, recorder, recorderState.value) {
        selectMeeting(liveWindow, library, it)
    }
}

/** Routes a note link: a meeting link opens through the note, any other link through the assistant. */
private fun openNoteLink(
    note: NotePresenter?,
    library: LibraryPresenter,
    assistant: AssistantPresenter?,
    scope: CoroutineScope,
    url: String,
) {
    // A URL without a meeting uid goes to the assistant, and is dropped if there is none. A
    // meeting link is resolved in a coroutine.
    if (NoteLinks.meetingUid(url) == null) {
        assistant?.openLink(url)
    } else {
        // Launched in the layout's scope, so the lookup is cancelled if MainLayout leaves the
        // composition.
        scope.launch {
            note?.let { openMeetingForUrl(it, url, library) }
        }
    }
}

/** The note tab's top bar actions, only while the sidebar is collapsed. */
@Composable
private fun RowScope.NoteTopBar(
    collapsed: Boolean,
    window: MainWindowState,
    recorder: RecorderPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    active: MeetingId?,
    library: LibraryPresenter,
    recorderState: State<RecorderUiState>,
) {
    // Same rule as the other tab top bars: the controls show only when the sidebar is collapsed.
    if (collapsed) {
        SidebarButton(window)
        RecorderSlot(recorderState.value, recorder, liveWindow, active)
        NewButton(recorder, library)
    }
}

@Composable
private fun RecorderOverlays(overlays: Boolean, recorder: RecorderPresenter, recorderState: State<RecorderUiState>) {
    // When overlays are off, this wrapper draws nothing.
    if (overlays) {
        // Named arguments state and presenter match the imported RecorderOverlays, not this
        // wrapper, so the call is not recursive.
        RecorderOverlays(
            state = recorderState.value,
            presenter = recorder,
        )
    }
}

/**
 * The note is linked first; the optional note assistant then watches that meeting's transcript for
 * the same page.
 */
private fun linkNoteToMeeting(note: NotePresenter, pageId: Long, place: NotePlace, noteAssistant: NoteAssistant?, id: MeetingId) {
    // The note records the meeting at the given place on the page.
    note.linkMeeting(pageId, place, id)
    noteAssistant?.watchTranscript(pageId, id)
}

/**
 * Recording starts in the note's group. The callback gets the new meeting's id and links it into
 * the page at the chosen place.
 */
private fun startNoteRecording(recorder: RecorderPresenter, noteState: NoteUiState, note: NotePresenter, pageId: Long, noteAssistant: NoteAssistant?, place: NotePlace) {
    recorder.startNow(noteState.groupId) { linkNoteToMeeting(note, pageId, place, noteAssistant, it) }
}

/**
 * Leading toolbar items for the meeting view, shown only when the sidebar is collapsed.
 */
@Composable
private fun RowScope.CollapsedToolbarItems(
    collapsed: Boolean,
    window: MainWindowState,
    recorder: RecorderPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    active: MeetingId?,
    library: LibraryPresenter,
    recorderState: State<RecorderUiState>,
) {
    // When the sidebar is visible, these controls live in its bar instead.
    if (collapsed) {
        SidebarButton(window)
        RecorderSlot(recorderState.value, recorder, liveWindow = liveWindow, active = active)
        NewButton(recorder, library)
    }
}

/**
 * Builds the trailing toolbar actions. Each null action is one the toolbar cannot offer for the
 * current row.
 */
@Composable
private fun RowScope.ConversationToolbarItems(
    window: MainWindowState,
    shownRow: LibraryRow?,
    bar: Boolean?,
    notes: NotesPresenter?,
    assistant: AssistantPresenter?,
    onToggleBar: () -> Unit,
    close: () -> Unit,
    recorderState: State<RecorderUiState>,
    library: LibraryPresenter,
    showLive: Boolean,
    active: MeetingId?,
) {
    // The recorder notice comes before the conversation toolbar.
    RecorderNotice(recorderState.value)
    // New note opens the notes panel and starts a note. Copy and export are withheld for planned
    // meetings. Close is withheld while the live meeting is being recorded: showing live with a
    // non-null active means no close.
    ConversationToolbar(
        panel = window.panel,
        meeting = shownRow,
        bar = bar,
        actions = ConversationToolbarActions(
            togglePanel = { window.toggle(it) },
            newNote = notes?.let { { window.panel = SidePanel.NOTES; it.startNew() } },
            copy = assistant
                ?.takeIf { shownRow?.status != MeetingStatus.PLANNED }
                ?.let { { it.copyTranscript() } },
            export = assistant
                ?.takeIf { shownRow?.status != MeetingStatus.PLANNED }
                ?.let { { it.exportTranscript() } },
            rename = shownRow?.let { { library.startRename(it.id) } },
            delete = shownRow?.let { { library.startDelete(it.id) } },
            toggleBar = onToggleBar,
            close = close.takeIf { shownRow != null && !(showLive && active != null) },
        ),
    )
}

/**
 * Centre items: the title, the recorder status, the planned-meeting buttons and the auto-agents
 * toggle, in that order.
 */
@Composable
private fun RowScope.ToolbarRowItems(
    recorder: RecorderPresenter,
    liveWindow: ((MeetingId) -> Unit)?,
    recorderState: State<RecorderUiState>,
    library: LibraryPresenter,
    shownRow: LibraryRow?,
    showLive: Boolean,
    viewerState: State<ViewerState>,
    auto: AutoAgents?,
    autoStatus: AutoStatus?,
) {
    // Toolbar row: meeting title, recorder status, then the meeting actions.
    // The title carries the viewer's header detail only while that viewer shows this row
    // and the live view is not shown.
    val detail = viewerState.value.header?.detail
    // The title takes spare width without forcing it. A locked row gets no rename callback, and a
    // missing row gets an empty title.
    ToolbarTitle(
        shownRow?.title.orEmpty(),
        Modifier.weight(1f, fill = false),
        LibraryStrings.RENAME_TITLE,
        if (detail != null && !showLive && viewerState.value.meetingId == shownRow?.id) detail else null,
        shownRow?.takeIf { !it.locked }?.let { row -> { library.startRename(row.id) } },
    )
    // The recorder status shows here only while there is no live window.
    if (liveWindow == null) {
        // This reads the current recorder state from the reference.
        RecorderStatus(state = recorderState.value)
    }
    // A planned meeting shows "not started" in the secondary colour, with Cancel and Start.
    if (shownRow?.status == MeetingStatus.PLANNED) {
        // A one-line label in the secondary colour.
        Label(
            LibraryStrings.NOT_STARTED,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            maxLines = 1,
        )
        // Cancel starts the library's cancel flow for this row. The lambda is remembered per
        // library and row.
        PushButton(
            PrepStrings.CANCEL,
            remember(library, shownRow) { { library.startCancel(shownRow.id) } },
            Modifier
                .testTag("toolbar-cancel-meeting")
                .semantics { contentDescription = PrepStrings.CANCEL_DESCRIPTION },
            element = ElementId.CANCEL_MEETING,
        )
        // Start records the planned meeting by id. The positional true is passed to PushButton and
        // marks this button differently from Cancel.
        PushButton(
            PrepStrings.START,
            remember(recorder, shownRow) { { recorder.startPlanned(shownRow.id) } },
            Modifier.testTag("toolbar-start-transcription"),
            true,
            element = ElementId.START_TRANSCRIPTION,
        )
    }
    // The toggle appears only when AutoAgents is supplied; the status may still be null.
    if (auto != null) {
        // The status comes from MainLayout's collected auto status.
        AutoAgentsButton(
            status = autoStatus,
            onToggle = remember(auto) { auto::toggle },
        )
    }
}

/**
 * Resize handle at the end side of the side panel; dragging stores the new width in [sizes].
 */
@Composable
private fun SidePanelResizeHandle(sizes: PanelSizes, frame: PanelFrame) {
    // Dragging writes the new width into the stored side-panel size, within the SIDE_PANEL range
    // and the fitted frame's limit.
    ResizeHandle(
        width = frame.width,
        range = PanelRanges.SIDE_PANEL,
        side = PanelSide.END,
        label = PanelStrings.SIDE_PANEL,
        onWidth = remember(sizes) { { width: Dp -> sizes.sidePanel = width } },
        limit = frame.limit,
        element = ElementId.RESIZE_SIDE_PANEL,
    )
}

/**
 * Notes tab of the main layout. Timestamps use the live formatter while a
 * recording is shown, the past-meeting formatter otherwise; document chat is
 * only wired up when an assistant is available.
 */
@Composable
fun mainLayoutNotesPanel(
    notesState: NotesUiState,
    notes: NotesPresenter,
    showLive: Boolean,
    liveTime: (Long) -> String,
    pastTime: (Long) -> String,
    focusOn: (Long) -> Unit,
    assistant: AssistantPresenter?,
) {
    // A link in a note opens through the assistant, when there is one.
    NotesPanel(
        notesState,
        notes,
        if (showLive) liveTime else pastTime,
        focusOn,
        onLink = assistant?.let { presenter -> presenter::openLink },
    )
}

/**
 * Info tab of the main layout. The privacy audit, when available, is opened
 * with a "meeting:"-prefixed key for the selected meeting.
 */
@Composable
fun mainLayoutInfoPanel(
    infoState: MeetingInfo?,
    timeFormat: TimeFormat,
    openAudit: ((String) -> Unit)?,
) {
    // The audit callback wraps the opener with a key. Example: a meeting whose value is 42 opens
    // "meeting:42". Without an opener, no audit action is offered.
    InfoPanel(
        info = infoState,
        format = timeFormat,
        onAudit = openAudit?.let { open ->
            { meetingId: MeetingId -> open("meeting:${meetingId.value}") }
        },
    )
}

