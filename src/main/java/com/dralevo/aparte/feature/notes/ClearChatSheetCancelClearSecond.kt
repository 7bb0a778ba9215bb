package com.dralevo.aparte.feature.notes

/**
 * Behaves the same as ClearChatSheetCancelClearFirst but is kept as its own type.
 */
private class ClearChatSheetCancelClearSecond(private val assistant: NoteAssistant) : () -> Unit {
    override fun invoke() { assistant.cancelClear() }
}
