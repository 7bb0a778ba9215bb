/*
 * Routes note actions through the side panels: add and show both switch the shared panel state to
 * NOTES first, then hand the anchor or note id to the presenter.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.NoteActions
import com.dralevo.aparte.feature.meeting.NoteAnchor
import com.dralevo.aparte.feature.meeting.NotesPresenter

/** Opens the Notes panel before adding or revealing a note. */
internal class TranscriptNoteActions(
    private val panels: TranscriptPanels,
    private val presenter: NotesPresenter,
) : NoteActions {
    override fun add(anchor: NoteAnchor) {
        panels.panel = SidePanel.NOTES
        presenter.startNewAt(anchor)
    }

    override fun show(noteId: Long) {
        panels.panel = SidePanel.NOTES
        presenter.reveal(noteId)
    }
}
