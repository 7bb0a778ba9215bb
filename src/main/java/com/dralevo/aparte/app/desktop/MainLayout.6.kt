package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.notes.FoundSource
import com.dralevo.aparte.feature.notes.NoteLinks
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderNotice
import com.dralevo.aparte.feature.recorder.RecorderOverlays
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.ui.designsystem.PanelSide
import com.dralevo.aparte.ui.designsystem.ResizeHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The sidebar's resize handle, limited by the start panel's fitted width. */
@Composable
private fun SidebarResizeHandle(
    sidebarFull: Dp,
    sizes: PanelSizes,
    fit: PanelFit,
) {
    // The drag is capped by maxPx as well as by range, so the sidebar cannot grow past what the
    // start panel's fitted limit allows.
    ResizeHandle(
        edge = sidebarFull,
        range = PanelRanges.SIDEBAR,
        handleSide = PanelSide.START,
        accessibilityLabel = PanelStrings.SIDEBAR,
        onResize = { sizes.resizeSidebar(it) },
        maxPx = fit.start.limit,
        resizeTag = ElementId.RESIZE_SIDEBAR,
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
    // While the sidebar is expanded, this renders nothing.
    if (collapsed) {
        SidebarButton(window)
        // Reading recorderState.value here recomposes the bar whenever the recorder state changes.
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
    if (overlays) {
        RecorderOverlays(recorderState.value, recorder)
    }
}

/** Opens one assistant citation: a moment opens in its meeting; any other source
 *  opens through the note, if there is one. */
private fun openSource(
    library: LibraryPresenter,
    note: NotePresenter?,
    onOpenTemplate: (TemplateId) -> Unit,
    source: FoundSource,
) {
    // A moment opens even when there is no note. Every other source is ignored while note is null.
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
    // This uses the same collapsed-only rule as the calendar and note bars, so the chrome matches
    // across tabs.
    if (collapsed) {
        SidebarButton(window)
        RecorderSlot(recorderState.value, recorder, liveWindow, active)
        NewButton(recorder, library)
    }
}

/** The general chat tab's recorder notice. */
@Composable
private fun RowScope.GeneralChatNotice(recorderState: State<RecorderUiState>) {
    // The value is read during composition, so the notice follows recorder state changes.
    RecorderNotice(recorderState.value)
}

/** The general chat tab's recorder overlays, when shown. */
@Composable
private fun GeneralChatOverlays(
    overlays: Boolean,
    recorder: RecorderPresenter,
    recorderState: State<RecorderUiState>,
) {
    if (overlays) {
        RecorderOverlays(recorderState.value, recorder)
    }
}

/** Copies an assistant reply's text. */
private fun copyAssistantText(
    assistant: AssistantPresenter,
    text: String,
) {
    assistant.copyText(text)
}

/** Opens a meeting in a live window when there is one, otherwise selects it in the library. */
private fun selectMeeting(
    liveWindow: ((MeetingId) -> Unit)?,
    library: LibraryPresenter,
    id: MeetingId,
) {
    // A live window, when present, always takes precedence. The library selection is used only
    // when there is none.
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
    // A meeting chosen from the card is routed through selectMeeting, so a live window wins over
    // the library here too.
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
    // A URL that yields no meeting uid goes to the assistant, and is dropped when there is no
    // assistant. Meeting links run as a coroutine in scope, so the open is tied to that scope's
    // lifetime.
    if (NoteLinks.meetingUid(url) == null) {
        assistant?.openLink(url)
    } else {
        scope.launch {
            openNoteMeeting(note, url, library)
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
    if (collapsed) {
        SidebarButton(window)
        RecorderSlot(recorderState.value, recorder, liveWindow, active)
        NewButton(recorder, library)
    }
}
