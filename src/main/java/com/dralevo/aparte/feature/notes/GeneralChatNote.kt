package com.dralevo.aparte.feature.notes

/**
 * Turns one General Chat request and its reply into note markdown:
 * `# Title`, a blockquoted request, the reply body, then `## Sources` when there are
 * citations.
 */
object GeneralChatNote {
    /**
     * Titles longer than this are cut back to the last space inside the first 60 characters, then
     * get "…".
     */
    private const val MAX_TITLE = 60

    /** The request as a title: first non-blank line, trimmed, trailing `?`, `.` and `!`
     *  dropped, capped at a word boundary, first letter raised. Falls back to the chat
     *  title when nothing is left. */
    fun title(request: String): String {
        var t = request.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            .trim().trimEnd('?', '.', '!')
        if (t.length > MAX_TITLE) {
            // With no space in the first 60 characters, substringBeforeLast keeps all 60, so the
            // title becomes 61 characters including "…".
            t = t.take(MAX_TITLE).substringBeforeLast(' ') + "…"
        }
        t = t.replaceFirstChar { it.uppercase() }
        return t.ifEmpty { GeneralChatStrings.TITLE }
    }

    fun text(request: String, reply: String, citations: List<NoteCitation>): String {
        val title = title(request)
        // Newlines become spaces so the whole request sits on the single `>` line.
        val quote = request.trim().replace("\n", " ")
        val sources = citations.joinToString("\n") { c ->
            if (c.quote.isEmpty()) "- ${c.label}" else "- ${c.label}: “${c.quote}”"
        }
        val paragraphs = buildList {
            add("# $title")
            add("> $quote")
            add(reply.trim())
            if (sources.isNotEmpty()) add("## ${GeneralChatStrings.SOURCES}\n$sources")
        }
        // Sections are separated by one blank line, and the note always ends with a newline.
        return paragraphs.joinToString("\n\n") + "\n"
    }
}
