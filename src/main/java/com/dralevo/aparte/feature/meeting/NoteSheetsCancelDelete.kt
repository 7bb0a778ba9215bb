/*
 * Turns the presenter's cancelDelete call into a no-argument callback.
 */
package com.dralevo.aparte.feature.meeting

private class NoteSheetsCancelDelete(
    private val presenter: NotesPresenter,
) : () -> Unit {

    override fun invoke() = presenter.cancelDelete()
}
