package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws the note at one index of items as either its editor or its row.
 */
private class NotesPanelNoteContent(
    private val items: List<NoteItem>,
    private val draft: NoteDraft?,
    private val presenter: NotesPresenter,
    private val time: (NoteItem) -> String?,
    private val onJump: (NoteItem) -> Unit,
    private val state: NotesUiState,
    private val onLink: (String) -> Unit,
    private val onCopy: (String) -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws here.
        val note = items[index]
        // The note being edited shows its editor in place of the row.
        if (draft != null && draft.noteId == note.id) {
            NoteEditor(draft, presenter, time)
        } else {
            // Highlighted only when state.highlight names this note; a null highlight marks no
            // row.
            NoteRow(
                note,
                presenter,
                time,
                onJump,
                state.highlight?.noteId == note.id,
                onLink,
                onCopy,
            )
        }
    }
}
