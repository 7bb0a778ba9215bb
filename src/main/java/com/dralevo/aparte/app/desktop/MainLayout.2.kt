package com.dralevo.aparte.app.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.Citation
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingStrings
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NameSuggestionState
import com.dralevo.aparte.feature.meeting.NameSuggestions
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.SentenceFixer
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelRange
import kotlinx.coroutines.flow.flowOf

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
    val recorderState by recorder.state.collectAsState()
    val scope = rememberCoroutineScope()
    val autoStatus = auto?.status?.collectAsState()?.value

    val snapshot by control.snapshot.collectAsState()
    val libraryState by library.state.collectAsState()
    val viewerState by viewer.state.collectAsState()
    val active = activeMeeting(snapshot.state)
    val session = sessionMeeting(snapshot.state)
    var dismissedLive by remember { mutableStateOf<MeetingId?>(null) }
    // The session stays shown unless it was dismissed while not being the active meeting.
    val live = session?.takeIf {
        // A separate live window, when given, takes over the session, so it is never shown inline
        // then. A dismissed session reappears once it becomes the active meeting.
        liveWindow == null && (it == active || it != dismissedLive)
    }

    LaunchedEffect(active) {
        if (liveWindow != null && active != null) library.openLive(active, liveWindow)
    }
    LaunchedEffect(recorderState.phase) { library.onPhase(recorderState.phase) }
    val opened = libraryState.opened
    val openedId = opened?.meetingId
    // The opened id is read again when the effect runs, not taken from this composition.
    LaunchedEffect(openedId, active) { library.syncOpened(libraryState.opened?.meetingId, active, liveWindow) }
    LaunchedEffect(opened) { viewer.onOpened(libraryState.opened, live) }

    // The live view is used when nothing is selected or the selection is the live session itself.
    val showLive = libraryState.selected == null || libraryState.selected == live
    val noteState = note?.state?.collectAsState()?.value
    val noteLock = note?.lockState?.collectAsState()?.value
    // Without a note presenter no page id is passed on, so notes never show.
    val pageId = libraryState.page.takeIf { note != null }
    LaunchedEffect(note, pageId) { note?.loadPage(pageId) }
    LaunchedEffect(libraryState.opening) {
        libraryState.opening?.let { window.onOpening(it) }
    }

    val showNote = pageId != null && noteState != null
    val calendarState = calendar?.state?.collectAsState()?.value
    val showCalendar = calendarState?.open ?: false
    LaunchedEffect(showCalendar) { library.onCalendar(showCalendar) }
    LaunchedEffect(libraryState.selected, libraryState.page) {
        calendar?.onSelect(libraryState.selected, libraryState.page)
    }
    val chatState = generalChat?.state?.collectAsState()?.value
    // General chat shows only when no calendar, note, selection or live session occupies the main
    // area.
    val showChat = chatState != null && !showCalendar && !showNote &&
        libraryState.selected == null && live == null
    val assistantState = assistant?.state?.collectAsState()?.value
    val notesState = notes?.state?.collectAsState()?.value
    val infoState = info?.state?.collectAsState()?.value
    var liveFocus by remember { mutableStateOf<Long?>(null) }
    var requests by remember { mutableStateOf(0L) }

    val shown = if (showLive) live else viewerState.meetingId
    val shownRow = libraryState.row(if (showLive) live else libraryState.selected)

    val closeAction: () -> Unit = {
        if (session != null && session != active) dismissedLive = session
        library.close()
    }

    // The flow is remembered per watcher and meeting, so switching meetings restarts collection.
    // An empty suggestion state is used when nothing is shown.
    val suggestionFlow = remember(naming, shown) {
        shown?.let { naming?.observe(it) } ?: flowOf(NameSuggestionState())
    }
    val suggestionState by suggestionFlow.collectAsState(NameSuggestionState())
    val nameSuggestions = naming?.let { watcher ->
        shown?.let { id ->
            NameSuggestions(
                byPerson = suggestionState.byPerson,
                status = suggestionState.status,
                onSelect = remember(watcher, id) { { given: Int -> watcher.onSelect(id, given) } },
                onDismiss = remember(watcher, id) { { watcher.dismiss(id) } },
            )
        }
    }

    val fixFlow = remember(sentenceFix) { sentenceFix?.observeAvailable() ?: flowOf(false) }
    val fixAvailable by fixFlow.collectAsState(false)
    // The fixer captures `shown`, so it is rebuilt when the meeting changes. It stays null until a
    // fix is available and a meeting is shown.
    val fixer: SentenceFixer? = remember(sentenceFix, shown, fixAvailable) {
        val available = sentenceFix?.takeIf { fixAvailable }
        if (available != null && shown != null) {
            object : SentenceFixer {
                override suspend fun fix(text: String): String? = available.fix(shown, text)
            }
        } else {
            null
        }
    }

    SideEffect {
        // This runs after every successful composition. The window's meeting is cleared while a
        // note or the calendar covers the main area.
        window.setMeeting(shownRow.takeIf { !showNote && !showCalendar })
    }

    val liveTime = remember(snapshot.startedAtEpochMs, timeFormat) {
        MeetingStrings.speechTime(snapshot.startedAtEpochMs, timeFormat)
    }
    val pastTime = remember(viewerState.startedAtEpochMs, timeFormat) {
        MeetingStrings.speechTime(viewerState.startedAtEpochMs, timeFormat)
    }

    LaunchedEffect(assistant, notes, shown, active) {
        // Attachment counts as recording only when the live view shows the active meeting. A past
        // meeting or a non-active session is attached as not recording.
        val recording = showLive && shown != null && shown == active
        assistant?.attach(shown, recording, control)
        notes?.attach(shown)
    }

    val focusOn: (Long) -> Unit = { at ->
        if (showLive) {
            liveFocus = at
            requests += 1
        } else {
            viewer.focus(viewerState.meetingId, at)
        }
    }
    // The remembered `actions` below are keyed on fewer inputs than `focusOn` reads. Going through
    // this state makes citation clicks use the latest `showLive` and meeting id.
    val focus by rememberUpdatedState(focusOn)

    LaunchedEffect(info, shown, window.panel) {
        if (shown != null && window.panel != null) info?.load(shown)
    }
    LaunchedEffect(notes, libraryState.panel) {
        // A pending panel request is consumed even without a notes presenter, so it is not
        // replayed later.
        val request = libraryState.panel ?: return@LaunchedEffect
        if (notes != null) window.openPanel(request)
        library.consumePanel()
    }

    val noteActions: NoteActions? = remember(notes, window) {
        notes?.let { presenter ->
            object : NoteActions {
                override fun open(meetingId: MeetingId) {
                    window.showNotes()
                    presenter.open(meetingId)
                }
            }
        }
    }
    // The presenter's state may still belong to the previous meeting after a switch. Its data is
    // used only while its id matches the shown meeting.
    val noted = notesState?.takeIf { it.meetingId != null && it.meetingId == shown }?.noted ?: emptyMap()

    val actions = remember(assistant, showLive, viewerState.meetingId) {
        assistant?.let { presenter ->
            assistantActions(presenter, openSettings) { citation: Citation -> focus(citation.atMs) }
        }
    }
    // Cards from another meeting are dropped for the same reason.
    val cards = assistantState?.takeIf { it.meetingId != null && it.meetingId == shown }?.cards ?: emptyList()
    val composerState = assistantState?.takeIf { shown != null }?.composer

    val reduceMotion = Mac.accessibility.reduceMotion
    val sizes = window.sizes
    val sidebarShown by animateFloatAsState(
        if (window.sidebarVisible) 1f else 0f,
        animationSpec = if (reduceMotion) snap() else tween(220),
    )
    // This is true only once the animation has fully reached 0, so mid-animation frames count as
    // expanded.
    val collapsed = sidebarShown <= 0f
    // A null range means no end panel is laid out.
    val endRange: PanelRange? = when {
        showCalendar -> PanelRanges.SIDE_PANEL.takeIf { calendarState?.panel == true }
        showNote -> PanelRanges.NOTE_ASSISTANT.takeIf { noteAssistant != null && window.noteAssistant }
        else -> PanelRanges.SIDE_PANEL.takeIf { window.panel != null && shownRow != null }
    }
    // Note pages use the note assistant width; the calendar and meetings use the side panel width.
    val endWidth = if (showNote && !showCalendar) sizes.noteAssistant else sizes.sidePanel
    var handledReveal by remember { mutableStateOf(0) }
    val requestedReveal = window.searchRequests
    // A search request first reveals a collapsed sidebar, then focuses the search field.
    LaunchedEffect(requestedReveal, collapsed) {
        // Each search request is handled once. A collapsed sidebar is revealed first. The effect
        // then reruns when `collapsed` turns false, and only then is the request marked handled
        // and the field focused.
        if (requestedReveal == handledReveal) return@LaunchedEffect
        if (collapsed) {
            window.sidebarVisible = true
        } else {
            handledReveal = requestedReveal
            searchFocus.requestFocus()
        }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        MainLayoutContent(
            sizes, endWidth, endRange, window, notes, notesState, sidebarShown, collapsed, translucent,
            showCalendar, calendar, calendarState, timeFormat, titleBarInset, openAccounts, showChat,
            generalChat, chatState, openTemplate, library, note, openSettings, assistant, showNote, noteState,
            pageId, embeds, noteAssistant, scope, closeAction, recorder, showLive, live, shownRow, shown,
            noteLock, liveWindow, active, recorderState, searchFocus, agenda, libraryState, overlays, control,
            bar, onToggleBar, auto, viewerState, autoStatus, corrections, cards, composerState, actions,
            liveTime, nameSuggestions, noteActions, noted, fixer, recognizeVoices, assistantState, viewer,
            pastTime, snapshot, liveFocus, info, focusOn, infoState, openAudit,
        )
    }
}
