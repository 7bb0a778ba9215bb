package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind

/**
 * Pure, locale-independent formatting of segments for prompts: every line carries the chip
 * label (Você / a captured name / Pn / R), and `[H:MM]` marks are placed on a 5-minute grid,
 * e.g. `[0:05]`, with no `Locale` involved.
 */
object ContextBuilder {
    /** What the microphone speaker is called in every label. */
    const val YOU = "Você"
    const val YOU_EN = "You"

    /** Label for a non-microphone speaker with neither a captured name nor an ordinal. */
    const val MEETING = "R"

    /** Clock grid. */
    const val MARK_MS = 5 * 60_000L

    /** Turns carried over between map blocks. */
    const val OVERLAP = 2

    /**
     * Fixed per-turn allowance added to each text length when budgeting blocks.
     */
    private const val LINE_COST = 12

    /** The label you carries in [language]. */
    fun you(language: AppLanguage): String = if (language == AppLanguage.EN) YOU_EN else YOU

    /**
     * The chip label of one segment: "Você"/"You" for the microphone in [language], the
     * speaker's captured **name** when there is one, "Pn" for a speaker with an ordinal, and
     * "R" otherwise.
     */
    fun label(segment: Segment, ordinals: Map<Long, Int>, language: AppLanguage = AppLanguage.PT_BR, names: Map<Long, String> = emptyMap()): String =
        if (segment.source == SourceKind.MICROPHONE) {
            you(language)
        } else {
            // A segment without a speaker id is labelled R; a captured name wins over an ordinal.
            segment.speakerId
                ?.let { speaker ->
                    name(names[speaker]) ?: ordinals[speaker]?.let { ordinal -> "P$ordinal" }
                }
                ?: MEETING
        }

    /**
     * Strips colons from a captured name so it cannot forge another line's prefix; a name
     * that ends up blank counts as absent.
     */
    private fun name(raw: String?): String? = raw
        ?.replace(":", "")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    /**
     * Renders [segments] in chronological order:
     *
     *  - **Stand-alone** lines `#<seq> <label>: <text>`.
     *  - Same label and no grid mark crossed → joined on one line: `… <text>`.
     *  - A speaker change without a crossed grid → a single `\n`.
     *  - **A grid mark is ALWAYS on its own block line** (`\n<clock>\n`).
     *  - How many marks were crossed doesn't matter: it's at most ONE mark per emitted block.
     */
    fun transcript(segments: List<Segment>, ordinals: Map<Long, Int>, language: AppLanguage = AppLanguage.PT_BR, names: Map<Long, String> = emptyMap()): String {
        val sb = StringBuilder()
        // The first mark is [0:05]; turns before five minutes get no mark.
        var nextMark = MARK_MS
        var lastLabel: String? = null
        // Ties on start time fall back to seq, so the order is deterministic.
        for (s in segments.sortedWith(compareBy({ it.startMs }, { it.seq }))) {
            val lbl = label(s, ordinals, language, names)
            var markHere: String? = null
            if (s.startMs >= nextMark) {
                // Floors to the grid, so crossing several marks emits only the latest: startMs
                // 660000 gives [0:10] and nextMark 900000.
                val mark = (s.startMs / MARK_MS) * MARK_MS
                markHere = clock(mark)
                nextMark = mark + MARK_MS
            }
            when {
                lastLabel == null -> sb.append(line(s, lbl))
                // A mark always starts a fresh prefixed line, even for the same label.
                markHere != null -> sb.append("\n").append(markHere).append("\n").append(line(s, lbl))
                // Continuations drop the #seq prefix.
                lastLabel == lbl -> sb.append(" ").append(s.text.trim())
                else -> sb.append("\n").append(line(s, lbl))
            }
            lastLabel = lbl
        }
        // Empty input yields an empty string with no trailing newline.
        if (sb.isNotEmpty()) sb.append("\n")
        return sb.toString()
    }

    /**
     * Max-filling blocks for the map step, budgeted in chars. Sequential chronological packing,
     * with [overlap] turns repeated between blocks. A turn that doesn't fit closes the block
     * (the first turn of a block is always taken); always advances at least 1, so the overlap
     * can't cause looping.
     */
    fun blocks(segments: List<Segment>, maxChars: Int, overlap: Int = OVERLAP): List<List<Segment>> {
        val sorted = segments.sortedWith(compareBy({ it.startMs }, { it.seq }))
        if (sorted.isEmpty()) return emptyList()
        val out = ArrayList<List<Segment>>()
        var i = 0
        while (i < sorted.size) {
            var j = i
            var chars = 0
            while (j < sorted.size) {
                val cost = sorted[j].text.length + LINE_COST
                // The first turn is always taken, so one oversized turn makes a block over
                // maxChars.
                if (j > i && chars + cost > maxChars) break
                chars += cost
                j++
            }
            out.add(sorted.subList(i, j))
            if (j >= sorted.size) break
            // With i=0, j=5 and overlap 2, the next block starts at 3; i+1 guards the case
            // j-overlap <= i.
            i = maxOf(i + 1, j - overlap)
        }
        return out
    }

    private fun line(seg: Segment, label: String) = "#${seg.seq} $label: ${seg.text.trim()}"

    private fun clock(ms: Long): String {
        val min = ms / 60_000
        // 3900000 ms is 65 minutes, giving [1:05].
        return "[${min / 60}:${(min % 60).toString().padStart(2, '0')}]"
    }
}
