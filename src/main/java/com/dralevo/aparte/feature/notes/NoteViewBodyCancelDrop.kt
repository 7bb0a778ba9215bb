package com.dralevo.aparte.feature.notes

private class NoteViewBodyCancelDrop(private val presenter: NotePresenter) : () -> Unit {
    /**
     * Dismissing the dropped files is left entirely to the presenter.
     */
    override fun invoke() = presenter.cancelDrop()
}
