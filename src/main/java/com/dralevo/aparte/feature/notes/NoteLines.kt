package com.dralevo.aparte.feature.notes

/**
 * String surgery on the note body. Positions are zero-based lines, as [NoteBlock]
 * holds them.
 */
object NoteLines {

    /** `true` when every block parsed from [text] is a top-level heading. */
    fun blank(text: String): Boolean = NoteDocument.parse(text).blocks.all { it.kind == BlockKind.H1 }

    /** Replaces whole lines `first..last` (inclusive) with [added], which may span any
     *  number of lines. Returns the new body and where the replacement now ends. */
    fun replaceLines(text: String, first: Int, last: Int, added: String): Pair<String, Int> {
        val lines = text.split('\n').toMutableList()
        // Out of range leaves the body unchanged and reports first as the end.
        if (first < 0 || first >= lines.size || last < first) return text to first
        val end = last.coerceAtMost(lines.lastIndex)
        val fresh = added.split('\n')
        repeat(end - first + 1) { lines.removeAt(first) }
        lines.addAll(first, fresh)
        // If first = 2 and added has two lines, the end is 3. An empty added still fills one empty
        // line.
        return lines.joinToString("\n") to (first + fresh.size - 1)
    }

    /** The text currently filling whole lines `first..last`, or "" when out of range. */
    fun slice(text: String, first: Int, last: Int): String {
        val lines = text.split('\n')
        if (first < 0 || first >= lines.size || last < first) return ""
        return lines.subList(first, last.coerceAtMost(lines.lastIndex) + 1).joinToString("\n")
    }

    /**
     * Resolves a block's span against the body as it is **now**. The recorded coordinates
     * are used while the slice at them still reads as [original]; otherwise the block is
     * located by content. When exactly [copies] occurrences exist, the [copy]-th one is
     * taken; otherwise the occurrence closest to [first]. Fewer than [copies] occurrences
     * give null.
     */
    fun locate(text: String, first: Int, last: Int, original: String,
               copies: Int = 1, copy: Int = 0): IntRange? {
        if (slice(text, first, last) == original) return first..last
        val wanted = original.split('\n')
        val starts = starts(text, wanted)
        if (starts.size < copies) return null
        // With copies = 2, copy = 1 and starts [3, 9], the block is taken at 9. A third match, or
        // a copy index past the list, falls back to the start nearest first.
        val start = (if (starts.size == copies) starts.getOrNull(copy) else null)
            ?: starts.minByOrNull { kotlin.math.abs(it - first) } ?: return null
        return start until start + wanted.size
    }

    /** Every line where [original] stands as a whole block in [text]. */
    fun occurrences(text: String, original: String): List<Int> = starts(text, original.split('\n'))

    /**
     * Where the block containing [line] ends, extended over following blocks and lines
     * until a blank line. When no block starts at or before [line], the line before the
     * first block; null when the document has no blocks.
     */
    fun blockEnd(text: String, line: Int): Int? {
        val lines = text.split('\n')
        val blocks = NoteDocument.parse(text).blocks
        val at = blocks.indexOfLast { it.first <= line }.takeIf { it >= 0 } ?: return blocks.firstOrNull()?.let { it.first - 1 }
        var end = blocks[at].last
        while (end + 1 < lines.size && lines[end + 1].isNotBlank()) {
            // A following line that starts a block jumps straight to that block's end. Any other
            // non-blank line extends the end by one.
            end = blocks.firstOrNull { it.first == end + 1 }?.last ?: (end + 1)
        }
        return end
    }

    /** Every starting line where the whole ordered [wanted] block stands. */
    private fun starts(text: String, wanted: List<String>): List<Int> {
        val lines = text.split('\n')
        // Overlapping matches are all reported. An empty original matches every empty line.
        return lines.indices.filter { start ->
            start + wanted.size <= lines.size && lines.subList(start, start + wanted.size) == wanted
        }
    }

    /**
     * Inserts [added] after line [after]; null inserts after the last non-blank line.
     * Unless [tight], the insert is separated from neighbouring text by blank lines.
     * Returns the new body and where [added] now ends.
     */
    fun insertLines(text: String, after: Int?, added: String, tight: Boolean): Pair<String, Int> {
        val lines = text.split('\n').toMutableList()
        val content = lines.indexOfLast { it.isNotBlank() }

        // No anchor appends after the last non-blank line, separated by a blank line
        // only when text sits directly above.
        var at = ((after ?: content) + 1).coerceIn(0, lines.size)
        if (!tight) {
            if (at > 0 && !lines[at - 1].isBlank()) { lines.add(at, ""); at++ }
        }
        val fresh = added.split('\n')
        lines.addAll(at, fresh)
        val end = at + fresh.size - 1
        // One blank line between the insert and the text that follows.
        if (!tight && end + 1 < lines.size && !lines[end + 1].isBlank()) lines.add(end + 1, "")
        // The body always ends with a trailing newline.
        if (lines.last().isNotEmpty()) lines.add("")
        return lines.joinToString("\n") to end
    }

    /**
     * Puts the acknowledgement token into the body: lines `[first, first+count)` are
     * replaced by it when [InlineAt.count] is positive, otherwise it is inserted as its
     * own block before line [InlineAt.first].
     */
    fun mark(text: String, at: InlineAt): String {
        // A negative first inserts at the end, because after becomes null. A first of 0 gives
        // after = -1, which inserts at the top.
        return if (at.count > 0) replaceLines(text, at.first, at.first + at.count - 1, "\u27e6aparte:here\u27e7").first
        else insertLines(text, after = at.first.takeIf { it >= 0 }?.let { it - 1 }, "\u27e6aparte:here\u27e7", tight = false).first
    }

    /** The document without any acknowledgement token, with runs of blank lines
     *  collapsed. */
    fun unmark(text: String): String =
        text.split('\n')
            .filterNot { it.trim() == "\u27e6aparte:here\u27e7" }
            .joinToString("\n")
            .replace("\u27e6aparte:here\u27e7", "") // tokens sharing a line with other text
            .replace(Regex("\n{3,}"), "\n\n")

    /** Removes lines `first..last`, or returns [text] unchanged when out of range. */
    fun remove(text: String, first: Int, last: Int): String {
        val lines = text.split('\n').toMutableList()
        if (first < 0 || first >= lines.size || last < first) return text
        // When first is 0, the absent line above counts as blank. So a blank line left at the top
        // by the removal is dropped as well.
        repeat(last.coerceAtMost(lines.lastIndex) - first + 1) { lines.removeAt(first) }
        // Don't leave the double blank line the removal opened up.
        if (lines.getOrNull(first) != null && lines[first].isBlank() &&
            lines.getOrNull(first - 1)?.isBlank() != false) lines.removeAt(first)
        return lines.joinToString("\n")
    }

    /**
     * The text a block reads as, flattened to a single line and clipped to [PREVIEW]
     * characters with an ellipsis.
     */
    fun preview(block: NoteBlock): String {
        val raw = when (block.kind) {
            BlockKind.MEETING -> block.title.orEmpty()
            BlockKind.ROW -> block.cells.joinToString(" · ") { it.text }
            BlockKind.EMBED, BlockKind.CODE -> block.text
            else -> listOfNotNull(block.title, block.plain.takeIf { it.isNotBlank() }).joinToString(" ")
        }
        // Collapse all whitespace to single spaces before clipping.
        val flat = raw.replace(Regex("\\s+"), " ").trim()
        // With PREVIEW = 80, at most 79 characters plus the ellipsis are kept, and fewer if
        // trailing spaces are trimmed.
        return if (flat.length <= PREVIEW) flat else flat.take(PREVIEW - 1).trimEnd() + "…"
    }

    private const val PREVIEW = 80

    /**
     * Places [added] in [text]. [NotePlace.At] is a character offset into the body;
     * [NotePlace.After] and [NotePlace.End] add it as its own block, after a line or at
     * the end.
     */
    fun place(text: String, place: NotePlace, added: String): String = when (place) {
        is NotePlace.At -> {
            // An out-of-range offset inserts at the start or end of the body.
            val at = place.offset.coerceIn(0, text.length)
            buildString { append(text, 0, at); append(added); append(text.substring(at)) }
        }
        is NotePlace.After -> block(text, place.line, added)
        NotePlace.End -> block(text, null, added)
    }

    /**
     * Where a confirmed transcript lands: [NotePlace.End] becomes the last non-blank line
     * of an existing transcription section when there is one; any other place is reduced
     * to a line by [lineOf].
     */
    fun transcriptPlace(text: String, place: NotePlace): NotePlace {
        if (place != NotePlace.End) return lineOf(text, place)
        val lines = text.split('\n')
        val head = lines.indexOfFirst { TRANSCRIPT_SECTION.matches(it.trim()) }
        if (head < 0) return place
        val next = (head + 1 until lines.size)
            .firstOrNull { lines[it].startsWith("# ") || lines[it].startsWith("## ") } ?: lines.size
        // The heading line itself is non-blank, so the search always finds a line.
        return NotePlace.After((head until next).last { lines[it].isNotBlank() })
    }

    /**
     * [place] expressed as the line it lands after. A structural position reduces to
     * itself; an inline offset reduces to the line it falls on.
     */
    fun lineOf(text: String, place: NotePlace): NotePlace = when (place) {
        is NotePlace.At -> NotePlace.After(text.take(place.offset.coerceIn(0, text.length)).count { it == '\n' })
        else -> place
    }

    private val TRANSCRIPT_SECTION = Regex(
        "^##\\s+(transcrição|transcrições|transcript|transcripts)$", RegexOption.IGNORE_CASE,
    )

    /** One embed line per name. */
    fun embeds(names: List<String>): String = names.joinToString("\n") { "![[$it]]" }

    /**
     * [text] with [added] as its own block just after line [after], or at the end. A
     * leading front-matter fence stays intact, and the block is separated from its
     * neighbours by a blank line.
     */
    private fun block(text: String, after: Int?, added: String): String {
        val lines = text.split('\n')
        // The insert index is never inside a leading front-matter fence. For "---", "a: 1", "---",
        // "body" with after = 0, the index is max(1, 3) = 3, so the block lands after the closing
        // fence. With no closing fence the floor is 0.
        val after = Math.max(
            (after ?: lines.size) + 1,
            if (lines.firstOrNull()?.trim() == "---") (1 until lines.size).firstOrNull { lines[it].trim() == "---" }?.plus(1) ?: 0
            else 0,
        ).coerceIn(0, lines.size)
        val before = lines.take(after).joinToString("\n").trimEnd('\n')
        val rest = lines.drop(after).joinToString("\n").trimStart('\n')
        // Empty parts are dropped so no extra blank lines appear, and the result always ends with
        // a newline.
        return listOf(before, added.trim('\n'), rest)
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
            .let { if (it.endsWith("\n")) it else "$it\n" }
    }

    /** Indices of non-blank lines in [after] that have no unused counterpart in [before]. */
    fun changed(before: String, after: String): Set<Int> {
        val remaining = before.replace("\r\n", "\n").split('\n').groupingBy { it }.eachCount()
            .toMutableMap()
        return after.replace("\r\n", "\n").split('\n').mapIndexedNotNull { index, line ->
            val count = remaining[line] ?: 0
            // Each line of before cancels at most one identical line of after. So before "a"
            // against after "a\na" reports {1}. Blank lines are never reported.
            if (count > 0) { remaining[line] = count - 1; null } else if (line.isNotBlank()) index else null
        }.toSet()
    }

    fun toggleTask(text: String, line: Int): String {
        val lines = text.split('\n').toMutableList()
        val raw = lines.getOrNull(line) ?: return text
        val to = when {
            open.containsMatchIn(raw) -> raw.replaceFirst("[ ]" , "[x]")
            // Open boxes are checked first, so a line holding both "[ ]" and "[x]" gets its first
            // open box checked rather than its done box cleared.
            done.containsMatchIn(raw) -> done.replaceFirst(raw, "[ ]")
            else -> return text
        }
        lines[line] = to
        return lines.joinToString("\n")
    }

    fun append(text: String, section: String, lines: List<String>): String {
        // Trailing blank lines are dropped, and either result ends with exactly one newline.
        val body = text.trimEnd().split('\n').toMutableList()
        val head = body.indexOfFirst { it.trimStart().startsWith("## ") && it.trim().removePrefix("##").trim().equals(section, true) }
        if (head < 0) return (body + listOf("", "## $section") + lines).joinToString("\n") + "\n"
        var end = head + 1
        // Only level-one and level-two headings end the section, so "### " lines stay inside it.
        while (end < body.size && !body[end].contains(Regex("^#{1,2}\\s"))) end++
        while (end > head + 1 && body[end - 1].isBlank()) end--
        body.addAll(end, lines); return body.joinToString("\n") + "\n"
    }

    private val open = Regex("""\[ ]""")
    private val done = Regex("""\[[xX]]""")
}
