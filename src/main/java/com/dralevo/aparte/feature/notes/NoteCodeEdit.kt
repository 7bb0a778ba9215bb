package com.dralevo.aparte.feature.notes

/** Forwards every edit of the text to the presenter. */
private class NoteCodeEdit(private val presenter: NotePresenter) : (String) -> Unit {
    /**
     * The text is passed on as it arrives; nothing is trimmed or checked here.
     */
    override fun invoke(text: String) = presenter.edit(text)
}
