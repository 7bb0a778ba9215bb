package com.dralevo.aparte.feature.notes

/**
 * Holds the assistant, and each call asks it to cancel a pending clear.
 */
private class ClearChatSheetCancelClearFirst(private val assistant: NoteAssistant) : () -> Unit {
    override fun invoke() { assistant.cancelClear() }
}
