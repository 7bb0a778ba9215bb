package com.dralevo.aparte.feature.notes

/**
 * Behaves the same as FillNoteSheetDeclineFirst but is kept as its own type.
 */
private class FillNoteSheetDeclineSecond(private val assistant: NoteAssistant) : () -> Unit {
    override fun invoke() { assistant.declineFill() }
}
