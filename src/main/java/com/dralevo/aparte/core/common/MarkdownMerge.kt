/*
 * MarkdownMerge offers two line-based merges of text split with lines() and joined with "\n".
 * rebase does a three-way merge: it diffs the sent text against the typed text and against the
 * answer using a longest-common-subsequence matcher, then sorts the edits, groups the overlapping
 * ones and resolves each group. In each group the answer wins, but edits only the typed side made
 * are kept, and so are extra typed lines. union copies lines from another document that the base
 * lacks, comparing them without bullets, extra spacing or case, and places them under a matching
 * heading or in new sections at the end.
 */
package com.dralevo.aparte.core.common

import kotlin.math.max

object MarkdownMerge {
    fun rebase(sent: String, typed: String, answer: String): String {
        // If either side left the sent text unchanged, the other side is the result with no
        // diffing; when both match, the answer is returned.
        if (typed == sent || typed == answer) return answer
        if (answer == sent) return typed
        val base = sent.lines()
        val changes = buildList {
            addAll(changes(base, typed.lines(), typed = true))
            addAll(changes(base, answer.lines(), typed = false))
        }.sortedWith(compareBy<Change>({ it.start }, { it.end > it.start }, { it.typed }))
        val lines = mutableListOf<String>()
        // base0 marks the first base line not yet copied to the output; each group moves it to
        // that group's end.
        var base0 = 0
        groups(changes).forEach { group ->
            val first = group.minOf { it.start }
            val last = group.maxOf { it.end }
            lines += base.subList(base0, first)
            lines += resolve(base, first, last, group)
            base0 = last
        }
        lines += base.subList(base0, base.size)
        return lines.joinToString("\n")
    }

    /**
     * A Change replaces base lines [start, end) with lines; start == end means a pure insertion
     * before base[start].
     */
    private class Change(val start: Int, val end: Int, val lines: List<String>, val typed: Boolean)

    private fun changes(base: List<String>, other: List<String>, typed: Boolean) =
        buildList {
            var base0 = 0
            var other0 = 0
            /**
             * The sentinel pair (base.size, other.size) flushes a trailing change, e.g. base
             * [a,b,c], other [a,x,c] gives matches (0,0),(2,2),(3,3) and one Change(1,2,[x]).
             */
            matches(base, other).plus(base.size to other.size).forEach { (base1, other1) ->
                if (base1 > base0 || other1 > other0) {
                    add(Change(base0, base1, other.subList(other0, other1), typed))
                }
                base0 = base1 + 1
                other0 = other1 + 1
            }
        }

    private fun groups(changes: List<Change>): List<List<Change>> {
        val groups = mutableListOf<MutableList<Change>>()
        var start = 0
        var end = -1
        changes.forEach { change ->
            // A pure insertion joins the current group only when that group is itself
            // a pure insertion at the same point.
            val insertion = change.start == change.end && change.start == end && start == end
            // A change starting at or after the group end opens a new group, e.g. typed (2,4) and
            // answer (3,5) merge into one group spanning 2..5.
            if (groups.isEmpty() || (change.start >= end && !insertion)) {
                groups += mutableListOf(change)
                start = change.start
                end = change.end
            } else {
                groups.last() += change
                end = maxOf(end, change.end)
            }
        }
        return groups
    }

    private fun resolve(base: List<String>, start: Int, end: Int, group: List<Change>): List<String> {
        // Typed-only groups keep the typed text; mixed groups keep the answer and append
        // typed lines that are neither in the original range nor in the answer.
        val typed = apply(base, start, end, group.filter { it.typed })
        val answer = apply(base, start, end, group.filterNot { it.typed })
        return when {
            group.all { it.typed } -> typed
            group.any { it.typed } && typed != answer -> {
                val originalLines = base.subList(start, end).toSet()
                val answerLines = answer.toSet()
                // E.g. original [a], answer [b], typed [a,c] gives [b,c]: a is dropped as
                // original, c is appended.
                answer + typed.filterNot { it in originalLines || it in answerLines }
            }
            else -> answer
        }
    }

    private fun apply(base: List<String>, start: Int, end: Int, changes: List<Change>): List<String> {
        val result = mutableListOf<String>()
        var base0 = start
        changes.forEach { change ->
            result += base.subList(base0, change.start)
            result += change.lines
            base0 = change.end
        }
        result += base.subList(base0, end)
        return result
    }

    private fun matches(a: List<String>, b: List<String>): List<Pair<Int, Int>> {
        var prefix = 0
        while (prefix < a.size && prefix < b.size && a[prefix] == b[prefix]) prefix++
        var suffix = 0
        // The suffix stops at the prefix so that no line is counted twice.
        while (suffix < a.size - prefix && suffix < b.size - prefix &&
            a[a.size - 1 - suffix] == b[b.size - 1 - suffix]
        ) suffix++
        val middleA = a.size - prefix - suffix
        val middleB = b.size - prefix - suffix
        // The product is taken as a Long so it cannot overflow Int; above MAX_CELLS the middle
        // stays unmatched and becomes one whole change.
        val middle = if (middleA.toLong() * middleB <= MAX_CELLS) {
            common(a.subList(prefix, prefix + middleA), b.subList(prefix, prefix + middleB))
        } else listOf()
        return buildList {
            repeat(prefix) { add(it to it) }
            middle.forEach { (a1, b1) -> add(prefix + a1 to prefix + b1) }
            repeat(suffix) { add(a.size - suffix + it to b.size - suffix + it) }
        }
    }

    private fun common(a: List<String>, b: List<String>): List<Pair<Int, Int>> {
        if (a.isEmpty() || b.isEmpty()) return listOf()
        val stride = b.size + 1
        val dp = IntArray((a.size + 1) * stride)
        // dp[i*stride+j] holds the LCS length of a[i..] and b[j..], filled from the ends backwards
        // in one flat array.
        for (i in a.lastIndex downTo 0) for (j in b.lastIndex downTo 0)
            dp[i * stride + j] = if (a[i] == b[j])
                dp[(i + 1) * stride + j + 1] + 1
            else max(dp[(i + 1) * stride + j], dp[i * stride + j + 1])
        val result = mutableListOf<Pair<Int, Int>>()
        var i = 0
        var j = 0
        while (i < a.size && j < b.size) {
            when {
                a[i] == b[j] -> { result += i to j; i++; j++ }
                // On a tie it skips a line of a, which keeps the walk deterministic.
                dp[(i + 1) * stride + j] >= dp[i * stride + j + 1] -> i++
                else -> j++
            }
        }
        return result
    }

    /**
     * Adds lines of [other] that [base] does not already cover, placing them under the
     * matching heading or in new sections at the end.
     */
    fun union(base: String, other: String): String {
        val sections = sections(base)
        // known holds every normalized base line; blank lines normalize to null and are left out.
        val known = base.lines().mapNotNull { it.normal() }.toMutableSet()
        var changed = false
        sections(other).forEach { section ->
            val missing = section.lines.filter { line -> line.normal()?.let { !covered(it, known) } ?: false }
            if (missing.isEmpty()) return@forEach
            changed = true
            known += missing.mapNotNull { it.normal() }
            val heading = section.heading?.normal()
            val destination = sections.firstOrNull { it.heading?.normal() == heading }
            // Lines go after the last non-blank line, so trailing blank lines stay at the end of
            // the section.
            if (destination != null) destination.lines.addAll(destination.lines.indexOfLast { it.isNotBlank() } + 1, missing)
            else {
                sections += Section(section.heading, missing.toMutableList(), added = true)
                // The new heading counts as known, so a later line with the same text is treated
                // as covered.
                if (heading != null) known += heading
            }
        }
        if (!changed) return base
        val rendered = render(sections)
        // The base's trailing newline is kept, since lines() and joinToString would lose it.
        return if (base.endsWith("\n") && !rendered.endsWith("\n")) "$rendered\n" else rendered
    }

    private class Section(val heading: String?, val lines: MutableList<String>, val added: Boolean = false)

    private fun sections(text: String): MutableList<Section> {
        /**
         * The first section has no heading and holds any lines before the first heading.
         */
        val result = mutableListOf(Section(null, mutableListOf()))
        text.lines().forEach { line ->
            if (HEADING.matches(line)) result += Section(line, mutableListOf())
            else result.last().lines += line
        }
        return result
    }

    private fun render(sections: List<Section>): String {
        val lines = mutableListOf<String>()
        sections.forEach { section ->
            if (section.added) {
                // Each added section is preceded by exactly one blank line, or none at the start
                // of the text.
                while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeAt(lines.lastIndex)
                if (lines.isNotEmpty()) lines += ""
            }
            section.heading?.let { lines += it }
            lines += section.lines
        }
        return lines.joinToString("\n")
    }

    private fun String.normal(): String? =
        trim().replace(BULLET, "").replace(SPACES, " ").lowercase().takeIf { it.isNotEmpty() }

    // A line ending in ':' also counts as covered when a known line starts with it.
    private fun covered(line: String, known: Set<String>): Boolean =
        line in known || (line.endsWith(":") && known.any { it.startsWith(line) })

    /**
     * This matches ATX headings with up to three leading spaces, one to six '#' and then
     * whitespace.
     */
    private val HEADING = Regex("^ {0,3}#{1,6}\\s.*")
    private val BULLET = Regex("^([-*+]|\\d+[.)])\\s+")
    private val SPACES = Regex("\\s+")
    private const val MAX_CELLS = 1_000_000L
}
