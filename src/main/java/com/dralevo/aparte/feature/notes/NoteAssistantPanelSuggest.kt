package com.dralevo.aparte.feature.notes

/**
 * Passes the given text to suggest on the captured assistant unchanged.
 */
private class NoteAssistantPanelSuggest(private val assistant: NoteAssistant) : (String) -> Unit {
    override fun invoke(p1: String) { assistant.suggest(p1) }
}
