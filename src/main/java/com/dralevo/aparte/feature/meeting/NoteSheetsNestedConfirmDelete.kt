/*
 * Turns the presenter's confirmDelete call into a no-argument callback for nested sheets.
 */
package com.dralevo.aparte.feature.meeting

private class NoteSheetsNestedConfirmDelete(
    private val presenter: NotesPresenter,
) : () -> Unit {

    override fun invoke() = presenter.confirmDelete()
}
