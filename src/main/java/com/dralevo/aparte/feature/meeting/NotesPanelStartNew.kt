/*
 * Turns the presenter's startNew call into a no-argument callback.
 */
package com.dralevo.aparte.feature.meeting

private class NotesPanelStartNew(
    private val presenter: NotesPresenter,
) : () -> Unit {

    override fun invoke() = presenter.startNew()
}
