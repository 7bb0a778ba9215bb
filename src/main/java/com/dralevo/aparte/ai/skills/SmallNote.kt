package com.dralevo.aparte.ai.skills

/**
 * Separates a note's leading `---` metadata block from its body and puts it back.
 */
object SmallNote {
    /**
     * [text] split into its leading `---` fenced block, or null when there is none, and the rest.
     */
    fun split(text: String): Pair<String?, String> {
        val lines = text.lines()
        val open = lines.firstOrNull() ?: return null to text
        if (!FENCE.matches(open)) return null to text
        val close = lines.drop(1).indexOfFirst { FENCE.matches(it) }
        if (close < 0) return null to text // no closing fence: no header
        val end = close + 2 // past the opening fence and the closing one

        return lines.take(end).joinToString("\n") to lines.drop(end).joinToString("\n")
    }

    /**
     * [document] with its fences, title and first type line removed, put under the header of
     * [draft] (or one built from that type line) and the first title of the draft's body.
     */
    fun shape(document: String, draft: String): String {
        val (draftHeader, body) = split(draft)
        val title = body.lines().firstOrNull { TITLE.matches(it) }

        var type: String? = null
        val lines = document.lines().filter { line ->
            when {
                FENCE.matches(line) -> false
                TITLE.matches(line) -> false
                type == null && TYPE.matches(line) -> {
                    type = TYPE.find(line)?.groupValues?.get(2)
                    false
                }
                else -> true
            }
        }
        val bodyText = lines.joinToString("\n").trim()

        val header = draftHeader ?: type?.let { "---\ntipo: $it\n---" }
        return buildString {
            header?.let { append(it).append('\n') }
            append(listOfNotNull(title, bodyText.takeIf { it.isNotEmpty() }).joinToString("\n\n"))
            append('\n')
        }
    }

    // A closing tag, or any cut-off start of one, at the end of the text.
    private val CLOSING = Regex("</?d?o?c?u?m?e?n?t?>?\\s*$")
    private const val OPEN = "<document>"

    /**
     * The request and its document; when [DocPrompt.parse] finds no document, everything after an
     * opening `<document>` tag is taken as one.
     */
    fun parse(text: String): Pair<String, String?> {
        val parsed = DocPrompt.parse(text)
        if (parsed.second != null) return parsed

        val open = text.indexOf(OPEN).takeIf { it >= 0 } ?: return parsed
        val document = text.substring(open + OPEN.length).replace(CLOSING, "").trim()
        return text.substring(0, open).trim() to document.ifEmpty { null }
    }

    private val FENCE = Regex("^-{3,}\\s*$")
    private val TYPE = Regex(
        """^\s*\**\s*(tipo|type)\s*\**\s*:\s*\**\s*(.+?)\s*\**\s*$""",
        RegexOption.IGNORE_CASE,
    )

    // A level-one markdown heading.
    private val TITLE = Regex("^#\\s+.*$")
}
