package com.dralevo.aparte.feature.notes

/**
 * noteText is captured when this is built, so later edits to the note are not seen.
 */
private class NoteAssistantPanelShownReply(
    private val noteText: String,
    private val assistant: NoteAssistant,
) : ((String) -> ShownReply) {
    /**
     * assistant.year is read on every call, unlike noteText.
     */
    override fun invoke(reply: String): ShownReply = NoteFormulas.reply(reply, noteText, assistant.year)
}
