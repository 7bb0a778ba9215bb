/*
 * Turns the presenter's editPrep call into a no-argument callback.
 */
package com.dralevo.aparte.feature.meeting

private class PrepSectionEditPrep(
    private val presenter: NotesPresenter,
) : () -> Unit {

    override fun invoke() = presenter.editPrep()
}
