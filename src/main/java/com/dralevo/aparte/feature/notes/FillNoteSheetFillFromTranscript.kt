package com.dralevo.aparte.feature.notes

/**
 * Takes no input, and each call runs fillFromTranscript on the captured assistant.
 */
private class FillNoteSheetFillFromTranscript(private val assistant: NoteAssistant) : () -> Unit {
    override fun invoke() { assistant.fillFromTranscript() }
}
