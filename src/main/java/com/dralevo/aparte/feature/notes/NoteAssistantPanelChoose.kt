package com.dralevo.aparte.feature.notes

/**
 * Passes all three integers to choose in order, with no validation here.
 */
private class NoteAssistantPanelChoose(private val assistant: NoteAssistant) : (Int, Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int, p3: Int) { assistant.choose(p1, p2, p3) }
}
