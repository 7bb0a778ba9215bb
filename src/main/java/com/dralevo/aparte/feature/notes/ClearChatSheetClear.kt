package com.dralevo.aparte.feature.notes

/**
 * Each call runs clear on the captured assistant, with no confirmation step here.
 */
private class ClearChatSheetClear(private val assistant: NoteAssistant) : () -> Unit {
    override fun invoke() { assistant.clear() }
}
