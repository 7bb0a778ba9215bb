/*
 * Splits a file's text into a header fenced by "---" lines and the body after the closing fence.
 * CRLF endings are normalised first. Header lines become trimmed key/value pairs split at the
 * first colon, and a later duplicate key wins. Any format failure throws SkillFormatException
 * naming the file.
 */
package com.dralevo.aparte.ai.skills

object HeaderFile {
    private const val FENCE = "---"

    /** Returns the header key/values and the body below the closing fence. */
    fun split(
        file: String,
        text: String,
    ): Pair<Map<String, String>, String> {
        val lines = text.replace("\r\n", "\n").lines()
        if (lines.firstOrNull()?.trim() != FENCE) {
            throw SkillFormatException(file, listOf("missing header"))
        }
        val end = lines.drop(1).indexOfFirst { it.trim() == FENCE }
        if (end < 0) throw SkillFormatException(file, listOf("unterminated header"))
        val header =
            lines
                .subList(1, end + 1)
                .filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
                .associate { line ->
                    val colon = line.indexOf(':')
                    if (colon <= 0) {
                        throw SkillFormatException(file, listOf("bad header line: $line"))
                    }
                    line.substring(0, colon).trim() to line.substring(colon + 1).trim()
                }
        return header to lines.drop(end + 2).joinToString("\n")
    }
}
