package com.dralevo.aparte.feature.notes

/** Lets the user pick attachments for a page and adds their names to the assistant. */
internal class NoteAssistantAttach(
    private val picker: NoteAttachments,
    private val pageId: Long,
    private val assistant: NoteAssistant,
) {
    suspend fun run() {
        val names = picker.pick(pageId)
        // An empty pick leaves the assistant alone, so attachNames is never called with no names.
        if (names.isNotEmpty()) assistant.attachNames(pageId, names)
    }
}
