package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.TextFold

/** Pure text helpers for the memory text. */
object MemoryText {

    /** Whether the [key] appears as its own word in the folded [text]. */
    fun mentions(text: String, key: String): Boolean {
        // The key is matched literally and unfolded against the folded text, so callers pass it
        // folded. A letter or digit beside it blocks a match: "ana" is not found in "banana".
        val boundary = """(^|[^\p{L}\p{N}])${Regex.escape(key)}($|[^\p{L}\p{N}])"""
        return Regex(boundary).containsMatchIn(TextFold.fold(text))
    }

    /** Appends [line] to the people section of [text], or adds the section if it is missing. */
    fun addToPeople(text: String, line: String, language: AppLanguage): String {
        val lines = text.lines().toMutableList()
        // A people heading already present in any language is reused, so no second section is
        // added. The requested language is checked first.
        val sections = (listOf(language) + AppLanguage.entries)
            .map { MemorySections.names(it) }
        val found = sections.firstOrNull { names ->
            lines.any { it.trim() == "## ${names[1]}" }
        }
        val heading = found?.get(1) ?: MemorySections.names(language)[1]

        val start = lines.indexOfFirst { it.trim() == "## $heading" }
        val bullet = if (line.trim().startsWith("-")) line.trim() else "- ${line.trim()}"
        if (start < 0) return "${text.trimEnd()}\n\n## $heading\n$bullet"

        var end = start + 1
        while (end < lines.size && !lines[end].trim().startsWith("## ")) end++
        var insertAt = end
        // Steps back over trailing blank lines so the bullet follows the last item.
        while (insertAt > start + 1 && lines[insertAt - 1].isBlank()) insertAt--
        lines.add(insertAt, bullet)
        return lines.joinToString("\n")
    }
}
