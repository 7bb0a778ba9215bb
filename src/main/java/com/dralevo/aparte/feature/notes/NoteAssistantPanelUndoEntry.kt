package com.dralevo.aparte.feature.notes

private class NoteAssistantPanelUndoEntry(
    private val assistant: NoteAssistant,
    private val entry: NoteChatEntry,
) : (() -> Unit) {
    /**
     * The entry is fixed when this is built, and its id is read again on every call.
     */
    override fun invoke() {
        assistant.undo(entry.id)
    }
}
