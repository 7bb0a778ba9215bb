package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable
import com.dralevo.aparte.ui.designsystem.Scrim

// Draws the scrim only while a note deletion is pending.
@Composable
internal fun NoteSheets(
    state: NotesUiState,
    presenter: NotesPresenter,
) {
    if (state.deleting == null) return
    // Whenever Scrim invokes its callback, the pending deletion is reported as cancelled.
    Scrim { presenter.onResult(DeleteNote.Cancelled) }
}
