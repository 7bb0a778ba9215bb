package com.dralevo.aparte.feature.notes

/**
 * Each call forwards to declineFill on the captured assistant.
 */
private class FillNoteSheetDeclineFirst(private val assistant: NoteAssistant) : () -> Unit {
    override fun invoke() { assistant.declineFill() }
}
