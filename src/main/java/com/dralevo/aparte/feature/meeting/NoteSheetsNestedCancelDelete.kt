/*
 * Turns the presenter's cancelDelete call into a no-argument callback for nested sheets.
 */
package com.dralevo.aparte.feature.meeting

private class NoteSheetsNestedCancelDelete(
    private val presenter: NotesPresenter,
) : () -> Unit {

    override fun invoke() = presenter.cancelDelete()
}
