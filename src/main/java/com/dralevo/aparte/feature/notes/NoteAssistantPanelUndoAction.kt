package com.dralevo.aparte.feature.notes

/**
 * Passes both integers to undoAction in the same order, with no range check here.
 */
private class NoteAssistantPanelUndoAction(private val assistant: NoteAssistant) : (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) { assistant.undoAction(p1, p2) }
}
