package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePlace
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.NoteUiState
import com.dralevo.aparte.feature.recorder.RecorderOverlays
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.feature.recorder.RecorderNotice

@Composable
private fun RecorderOverlays(overlays: Boolean, recorder: RecorderPresenter, recorderState: State<RecorderUiState>) {
    if (overlays) {
        // Named arguments state and recorder match the imported RecorderOverlays, not this
        // wrapper, so the call is not recursive.
        RecorderOverlays(
            state = recorderState.value,
            recorder = recorder,
        )
    }
}

private fun linkNoteToMeeting(note: NotePresenter, pageId: Long?, place: NotePlace, noteAssistant: NoteAssistant?, id: MeetingId) {
    // Links the meeting first, then starts watching its transcript; a null noteAssistant only
    // skips the watching.
    note.linkMeeting(pageId, place, id)
    noteAssistant?.watchTranscript(pageId, id)
}

private fun startNoteRecording(recorder: RecorderPresenter, noteState: NoteUiState, note: NotePresenter, pageId: Long?, noteAssistant: NoteAssistant?, place: NotePlace) {
    // The link runs in the callback with the started meeting's id, using this page and place.
    recorder.startNow(noteState.groupId) { linkNoteToMeeting(note, pageId, place, noteAssistant, it) }
}

@Composable
private fun RowScope.CollapsedToolbarItems(
    collapsed: Boolean,
    window: MainWindowState,
    recorder: RecorderPresenter,
    liveWindow: (MeetingId) -> Unit,
    active: MeetingId?,
    library: LibraryPresenter,
    recorderState: State<RecorderUiState>,
) {
    // These controls appear only while the sidebar is collapsed.
    if (collapsed) {
        SidebarButton(window)
        RecorderSlot(recorderState.value, recorder, liveWindow = liveWindow, active = active)
        NewButton(recorder, library)
    }
}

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
    RecorderNotice(recorderState.value, onOpenCaptureSettings = null)
    // Copy and export are null when there is no assistant or the shown row is PLANNED; a null row
    // counts as not planned. Close is null without a shown row, or when showLive is set and a
    // meeting is active.
    ConversationToolbar(
        panel = window.panel,
        row = shownRow,
        bar = bar,
        actions = ConversationToolbarActions(
            onPanel = { window.toggle(it) },
            onNotes = notes?.let { { window.panel = SidePanel.NOTES; it.startNew() } },
            onCopyTranscript = assistant
                ?.takeIf { shownRow?.status != MeetingStatus.PLANNED }
                ?.let { { it.copyTranscript() } },
            onExportTranscript = assistant
                ?.takeIf { shownRow?.status != MeetingStatus.PLANNED }
                ?.let { { it.exportTranscript() } },
            onRename = shownRow?.let { { library.startRename(it.id) } },
            onDelete = shownRow?.let { { library.startDelete(it.id) } },
            onToggleBar = onToggleBar,
            onClose = close.takeIf { shownRow != null && !(showLive && active != null) },
        ),
    )
}
