package com.dralevo.aparte.core.documents

/**
 * Text as it goes into the model's message: line endings made plain,
 * control characters dropped, trailing spaces trimmed, blank runs collapsed.
 */
object Clean {
    fun text(raw: String): String {
        val out = StringBuilder(raw.length)
        var i = 0
        while (i < raw.length) {
            when (val c = raw[i]) {
                '\r' -> {
                    out.append('\n')
                    // "\r\n" becomes a single newline, and a lone "\r" also counts as a line
                    // break.
                    if (i + 1 < raw.length && raw[i + 1] == '\n') i++
                }
                '\n', '\t' -> out.append(c)
                else -> {
                    // Control bytes and file separators go; DEL too.
                    if (c.code >= 0x20 && c.code != 0x7f) out.append(c)
                }
            }
            i++
        }
        val trimmed = out.lines().joinToString("\n") { it.trimEnd() }
        // Trimming comes after collapsing, so "a\n\n\n\nb\n" becomes "a\n\nb" with no newline at
        // either end.
        return BLANK_LINES.replace(trimmed, "\n\n").trim('\n')
    }

    private val BLANK_LINES = Regex("\n{3,}")
}
