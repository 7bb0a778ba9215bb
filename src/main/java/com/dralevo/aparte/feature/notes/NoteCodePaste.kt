package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.dralevo.aparte.ui.designsystem.isPaste
import com.dralevo.aparte.ui.designsystem.pasted

/** Handles a paste shortcut that carries files on the clipboard. */
internal class NoteCodePaste(
    private val presenter: NotePresenter,
    private val caret: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false leaves any other key to the editor.
        if (!event.isPaste()) return false
        // Only act when there's something to act on. Text paste keeps flowing to the editor.
        val clip = pasted()
        if (clip.files.isEmpty()) return false
        // The files land where the caret is.
        presenter.drop(clip, NotePlace.At(caret.value))
        // True consumes the event, so the editor doesn't also paste the clipboard's text.
        return true
    }
}
