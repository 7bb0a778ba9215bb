package com.dralevo.aparte.ui.designsystem.markdown

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Pulls citation seqs out of inline `[#3]` markers and `[#16,#18,#20]` groups. */
object Citations {

    /** Every seq referenced in [text], in order, deduped. Empty when there are no markers. */
    fun seqs(text: String): List<Int> {
        // No bracket means no marker, so the scan is skipped.
        if ('[' !in text) return emptyList()
        val found = mutableListOf<Int>()
        var consumedTo = 0
        var i = text.indexOf('[')
        while (i >= 0) {
            groupAt(text, i)?.let { match ->
                numbers(match.value, found)
                consumedTo = match.range.last + 1
            }
            // maxOf moves past a '[' that opened no group and skips brackets inside a matched
            // group, so groups never overlap.
            i = text.indexOf('[', startIndex = maxOf(i + 1, consumedTo))
        }
        // distinct keeps first occurrences in order: "[#16,#18] x [#16]" gives [16, 18].
        return found.distinct()
    }

    /**
     * Calls [each] for every full bracket group — `[#16]`, `[ #16 ]`, `[#16, #18, #20]` —
     * scanning left to right without overlapping groups. Inner numbers are
     * whitespace-tolerant.
     */
    internal inline fun groups(text: String, each: (MatchResult) -> Unit) {
        var consumedTo = 0
        var i = text.indexOf('[')
        while (i >= 0) {
            groupAt(text, i)?.let {
                each(it)
                consumedTo = it.range.last + 1
            }
            i = text.indexOf('[', startIndex = maxOf(i + 1, consumedTo))
        }
    }

    /** A citation bracket group anchored at [at], or null. */
    internal fun groupAt(text: String, at: Int): MatchResult? = GROUP.matchAt(text, at)

    /** Appends every digit run in [text] that fits an Int to [into], by hand rather than by regex. */
    internal fun numbers(text: String, into: MutableList<Int>) {
        var i = 0
        while (i < text.length) {
            if (!text[i].isDigit()) { i++; continue }
            // A run too long for an Int, such as 99999999999, is dropped by toIntOrNull instead of
            // throwing.
            val start = i
            while (i < text.length && text[i].isDigit()) i++
            text.substring(start, i).toIntOrNull()?.let(into::add)
        }
    }

    /**
     * [text] with citation groups removed and spacing tidied (no space before
     * punctuation, no runs of spaces, trimmed), paired with the seqs it referenced.
     */
    fun strip(text: String): Pair<String, List<Int>> {
        val seqs = seqs(text)
        // Groups go first, so "word [#3]." becomes "word ." and then "word." after tidying.
        var clean = GROUP.replace(text, "")
        clean = WS_BEFORE_PUNCT.replace(clean, "$1") // "word , x" → "word, x"
        clean = MULTI_SPACE.replace(clean, " ")
        return clean.trim() to seqs
    }

    /** A whole bracket group of citation markers: `[#3]` or `[#16,#18,#20]`. */
    private val GROUP = Regex("""\[\s*#\d+(?:\s*[,;]\s*#?\d+)*\s*]""")
    private val WS_BEFORE_PUNCT = Regex(""" +([.,;:!?])""")
    private val MULTI_SPACE = Regex(""" {2,}""")
}
