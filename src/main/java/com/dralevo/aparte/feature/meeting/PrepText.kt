package com.dralevo.aparte.feature.meeting

import kotlin.text.RegexOption

/**
 * Parses the prep tags out of a reply.
 */
object PrepText {
    private val CONTEXT = Regex("<context>(.*?)</context>", RegexOption.DOT_MATCHES_ALL)
    private val PREP = Regex("<prep>(.*?)</prep>", RegexOption.DOT_MATCHES_ALL)
    // A possibly-incomplete tag at the very end of a streaming buffer.
    private val PARTIAL = Regex("<[a-z/]{0,8}$")
    private const val OFFER = "<offer/>"
    private val MARKS = listOf("<context>", "</context>", "<prep>", "</prep>", OFFER)

    fun parse(text: String): PrepParts {
        // Only the last context block counts; a blank one gives null.
        val context = CONTEXT.findAll(text).lastOrNull()?.let { clean(it.groupValues[1]) }
        val prep = PREP.findAll(text).lastOrNull()?.let { clean(it.groupValues[1]) }
        var display = text
        display = CONTEXT.replace(display) { m ->
            // Context prose can be multi-paragraph: quote EVERY line, so the style
            // covers the whole block, not just the first paragraph.
            "\n" + m.groupValues[1].trim().lines().joinToString("\n") { "> $it" } + "\n"
        }
        display = PREP.replace(display) { m -> "\n" + m.groupValues[1].trim() + "\n" }
        // Strips unpaired tags the regexes left, such as an opening tag whose closer has not
        // streamed in yet.
        for (mark in MARKS) display = display.replace(mark, "")
        display = PARTIAL.replace(display, "").trim()
        // Read from the raw text; display no longer holds the tag.
        return PrepParts(display, context, prep, offer = text.contains(OFFER))
    }

    private fun clean(s: String): String? = s.trim().ifEmpty { null }
}
