package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/** The notes list — the draft row at top (new notes), then the notes. */
private fun buildNotesList(
    draft: NoteDraft?,
    state: NotesUiState,
    presenter: NotesPresenter,
    time: (Long?) -> String?,
    onJump: (Long?) -> Unit,
    onLink: (NoteItem) -> Unit,
    onCopy: (NoteItem) -> Unit,
    lazyListScope: LazyListScope,
) {
    // Only a draft without a noteId (a brand-new note) gets its own row at the top; a draft
    // editing an existing note goes to each NoteItem instead.
    if (draft != null && draft.noteId == null) {
        lazyListScope.item(key = "draft") { draftItem(draft, presenter, time, this) }
    }
    // Compose throws on duplicate keys, so noteKey must be unique across notes and must never
    // equal "draft".
    lazyListScope.items(state.notes, key = { noteKey(it) }) { note ->
        NoteItem(note, draft, presenter, time, onJump, state.linkedMeetings[note.id], { onLink(note) }, { onCopy(note) })
    }
}

/** Body of the delete-confirmation sheet. */
@Composable
private fun DeleteSheetContent(presenter: NotesPresenter) {
    Heading(NotesStrings.DELETE_TITLE, Mac.type.headline)
    Label(NotesStrings.DELETE_BODY, Mac.type.body, Mac.colors.secondaryLabel)
    // Alignment.End packs both buttons to the right edge with 8dp between them, leaving the
    // destructive confirm button last.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        PushButton(NotesStrings.CANCEL, onClick = presenter::cancelDelete, elementId = ElementId.CANCEL)
        PushButton(
            NotesStrings.DELETE_CONFIRM,
            onClick = presenter::confirmDelete,
            primary = true,
            destructive = true,
            elementId = ElementId.DELETE_NOTE,
        )
    }
}
