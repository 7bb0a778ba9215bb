/*
 * Handles note actions for the main window by first changing the shared panel state on
 * MainWindowState, then calling the notes presenter.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.NoteActions
import com.dralevo.aparte.feature.meeting.NoteAnchor
import com.dralevo.aparte.feature.meeting.NotesPresenter

/**
 * Switches the side panel to the notes before starting a note at an anchor or
 * revealing an existing one.
 */
internal class MainNoteActions(
    private val window: MainWindowState,
    private val presenter: NotesPresenter,
) : NoteActions {
    override fun add(anchor: NoteAnchor) {
        // The panel is set before the presenter call, so the notes panel is already selected when
        // the new note starts.
        window.panel = SidePanel.NOTES
        presenter.startNewAt(anchor)
    }

    override fun show(noteId: Long) {
        // This has the same order as add. The panel switches even if noteId matches no note,
        // because nothing is checked here.
        window.panel = SidePanel.NOTES
        presenter.reveal(noteId)
    }
}
