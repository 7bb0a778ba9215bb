package com.dralevo.aparte.feature.notes

/**
 * A note document: the frontmatter properties and the list of parsed blocks.
 * Each line is styled as a real heading, bullet, table row or paragraph.
 */
data class NoteDocument(val properties: List<Pair<String, String>>, val blocks: List<NoteBlock>) {

    companion object {
        /** Table column bounds, in characters. */
        const val MIN_WIDTH = 5
        const val MAX_WIDTH = 28
        private const val FENCE = "---"

        /** An embed: `![[Target]]`. */
        private val EMBED = Regex("""^!\[\[(.+)]]$""")
        /** An Aparté meeting link written as an image: `![label](aparte://meeting/...)`. */
        private val MEETING = Regex("""^!\[([^\]]*)]\((aparte://meeting/[^)\s]+)\)$""", RegexOption.IGNORE_CASE)
        /** Horizontal rule: `---` or `***`. */
        private val RULE = Regex("""^(-{3,}|\*{3,})$""")
        /** ATX heading, 1-3 levels. */
        private val HEADING = Regex("""^(#{1,3})\s+(.+)$""")
        /**
         * Bullet or numbered item. Group 1 is the leading whitespace (its
         * length sets the nest depth: a tab counts as two spaces, each two
         * columns a level), group 2 the marker, group 3 an optional checkbox,
         * group 4 the text.
         */
        private val ITEM = Regex("""^(\s*)([-*+]|\d+[.)])\s+(?:\[( |x|X)]\s+)?(.*)$""")
        /** Callout label: `[!TIP]`. */
        private val CALLOUT = Regex("""^\[!(NOTE|TIP|WARNING|IMPORTANT|CAUTION)]\s*(.*)$""", RegexOption.IGNORE_CASE)
        /** Table separator cell, `---`, `:---` or `:---:`: alignment markers allowed. */
        private val SEPARATOR = Regex("""^:?-{2,}:?$""")
        /** Block leads that close a paragraph. */
        private val BLOCK_START = Regex("""^(#{1,3}\s|```|>|\||!\[\[|!\[[^\]]*]\(aparte://)""", RegexOption.IGNORE_CASE)
        /** A bullet or numbered item lead. */
        private val LIST_ITEM = Regex("""^\s*([-*+]|\d+[.)])\s+""")
        /** Inline tokens: bold, code, links and italic. */
        private val INLINE = Regex("""(\*\*[^*]+\*\*|`[^`]+`|\[[^\]]+]\([^)\s]+\)|\b_[^_]+_\b)""")
        /** A markdown link: `[text](target)`. */
        private val INLINE_LINK = Regex("""^\[([^\]]+)]\(([^)\s]+)\)$""")

        /**
         * Parses markdown [text] into frontmatter properties and blocks.
         */
        fun parse(text: String): NoteDocument {
            // CRLF is normalised so that trimmed lines and regex matches see no "\r".
            val lines = text.replace("\r\n", "\n").split('\n')
            var properties = emptyList<Pair<String, String>>()
            var index = 0
            // Leading frontmatter is lifted out only when a closing fence follows.
            if (lines.firstOrNull()?.trim() == FENCE) {
                // Without a closing fence nothing is lifted, and the opening "---" is later read
                // as a rule.
                val close = (1 until lines.size).firstOrNull { lines[it].trim() == FENCE }
                if (close != null) {
                    properties = lines.subList(1, close).mapNotNull { line ->
                        val colon = line.indexOf(':')
                        // Only the first colon splits, so "title: a:b" gives ("title", "a:b").
                        // Lines with no key before a colon are dropped.
                        if (colon > 0) line.substring(0, colon).trim() to line.substring(colon + 1).trim() else null
                    }
                    index = close + 1
                }
            }
            val blocks = mutableListOf<NoteBlock>()
            while (index < lines.size) {
                val line = lines[index]
                val trimmed = line.trim()
                if (trimmed.isEmpty()) { index++; continue }
                if (trimmed.startsWith("```")) { // fenced code, verbatim
                    val start = index; val body = mutableListOf<String>(); index++
                    while (index < lines.size && !lines[index].trim().startsWith("```")) body += lines[index++]
                    // An unclosed fence runs to the end of the text, so the end line is clamped to
                    // the last line. The opening line, including any language tag after the
                    // backticks, is not kept.
                    blocks += NoteBlock(BlockKind.CODE, start, minOf(index, lines.lastIndex), text = body.joinToString("\n"))
                    // Steps over the closing fence; when the fence is unclosed this goes past the
                    // end, which ends the loop.
                    index++
                    continue
                }
                val heading = HEADING.matchEntire(trimmed)
                if (heading != null) {
                    val kind = when (heading.groupValues[1].length) { 1 -> BlockKind.H1; 2 -> BlockKind.H2; else -> BlockKind.H3 }
                    blocks += NoteBlock(kind, index, spans = spans(heading.groupValues[2])); index++; continue
                }
                if (RULE.matches(trimmed)) { blocks += NoteBlock(BlockKind.RULE, index); index++; continue }
                // A meeting link with a recognised uid; the label falls back to the link.
                val bookmark = MEETING.matchEntire(trimmed)
                val uid = bookmark?.let { NoteLinks.meetingUid(it.groupValues[2]) }
                // A meeting-shaped line whose uid is not recognised falls through and ends up as a
                // paragraph.
                if (bookmark != null && uid != null) {
                    val target = bookmark.groupValues[2]
                    // A blank label shows the link itself, while title keeps the trimmed label,
                    // which may be empty.
                    blocks += NoteBlock(
                        BlockKind.MEETING, index,
                        spans = listOf(NoteSpan(bookmark.groupValues[1].ifBlank { target }, link = target)),
                        title = bookmark.groupValues[1].trim(), text = NoteLinks.meetingUid(target).orEmpty()
                    )
                    index++; continue
                }
                // A bare `![[target]]` embed.
                val embed = EMBED.matchEntire(trimmed)
                if (embed != null) {
                    blocks += NoteBlock(BlockKind.EMBED, index, text = embed.groupValues[1].trim())
                    index++; continue
                }
                if (trimmed.startsWith("|")) { index = table(lines, index, blocks); continue }
                if (trimmed.startsWith(">")) {
                    val start = index; val body = mutableListOf<String>()
                    while (index < lines.size && lines[index].trim().startsWith(">")) {
                        // Only one ">" and one following space are removed, so "> > x" keeps ">
                        // x".
                        body += lines[index++].trim().removePrefix(">").removePrefix(" ")
                    }
                    // Body holds at least the current line, so first() cannot throw. A callout
                    // takes its title from the rest of the label line (null when blank) and its
                    // text only from the lines after it. The alert is uppercased because the match
                    // ignores case.
                    val callout = CALLOUT.matchEntire(body.first())
                    blocks += if (callout != null) NoteBlock(
                        BlockKind.CALLOUT, start, index - 1,
                        spans = spans(body.drop(1).joinToString(" ")), title = callout.groupValues[2].ifBlank { null },
                        callout = callout.groupValues[1].uppercase()
                    ) else NoteBlock(BlockKind.QUOTE, start, index - 1, spans = spans(body.joinToString(" ")))
                    continue
                }
                // Matched against the untrimmed line so that group 1 keeps the indent.
                val listItem = ITEM.matchEntire(line)
                if (listItem != null) {
                    // Example: two tabs become four spaces, giving depth 2; eight spaces give 4,
                    // capped at 3.
                    val indent = listItem.groupValues[1].replace("\t", "  ").length
                    // Numbers lose their terminator, so "12." gives "12". Checked is null without
                    // a box, true for x or X, and false for a space.
                    blocks += NoteBlock(
                        BlockKind.ITEM, index, spans = spans(listItem.groupValues[4]),
                        level = minOf(3, indent / 2), ordered = listItem.groupValues[2].takeIf { it.first().isDigit() }?.trimEnd('.', ')'),
                        done = listItem.groupValues[3].takeIf { it.isNotEmpty() }?.let { it != " " }
                    ); index++; continue
                }
                // Paragraph: read to the next blank or block-lead, join soft wrap with a space.
                val start = index; val body = mutableListOf<String>()
                // The first line is always taken, even when it looks like a block lead. A meeting
                // link whose uid is not recognised matches BLOCK_START yet arrives here, so
                // without this check the loop would never advance.
                while (index < lines.size && lines[index].isNotBlank() && (index == start || !startsBlock(lines[index]))) {
                    body += lines[index++].trim()
                }
                blocks += NoteBlock(BlockKind.PARAGRAPH, start, index - 1, spans = spans(body.joinToString(" ")))
            }
            return NoteDocument(properties, blocks)
        }

        /** Inline runs: `**bold**`, `_italic_`, `` `mono` `` and links. Unmatched markers stay literal. */
        fun spans(text: String): List<NoteSpan> {
            val spans = mutableListOf<NoteSpan>()
            var cursor = 0
            // Italic needs a word boundary before the opening underscore, so "snake_case_name"
            // stays literal.
            for (match in INLINE.findAll(text)) {
                // Text between tokens, and after the last one, stays a plain span; empty text
                // gives no spans.
                if (match.range.first > cursor) spans += NoteSpan(text.substring(cursor, match.range.first))
                val token = match.value
                spans += when {
                    token.startsWith("**") -> NoteSpan(token.substring(2, token.length - 2), bold = true)
                    token.startsWith("`") -> NoteSpan(token.substring(1, token.length - 1), code = true)
                    token.startsWith("[") -> {
                        // The only INLINE alternative that starts with "[" is the link pattern,
                        // which INLINE_LINK repeats anchored, so this match cannot fail.
                        val parsed = INLINE_LINK.matchEntire(token)!!
                        // Only https targets and recognised meeting links stay links; any other
                        // target leaves the label as plain text.
                        NoteSpan(parsed.groupValues[1], link = parsed.groupValues[2].takeIf { url -> url.startsWith("https://", ignoreCase = true) || NoteLinks.meetingUid(url) != null })
                    }
                    else -> NoteSpan(token.substring(1, token.length - 1), italic = true)
                }
                cursor = match.range.last + 1
            }
            if (cursor < text.length) spans += NoteSpan(text.substring(cursor))
            return spans
        }

        /**
         * Whether [line] closes a paragraph.
         */
        private fun startsBlock(line: String): Boolean {
            val trimmed = line.trim()
            return BLOCK_START.containsMatchIn(trimmed) || RULE.matches(trimmed) || LIST_ITEM.containsMatchIn(line)
        }

        /** Cells of one table row. */
        private fun cells(line: String): List<String> {
            var content = line.trim()
            if (content.startsWith("|")) content = content.drop(1)
            if (content.endsWith("|")) content = content.dropLast(1)
            return content.split('|').map { it.trim() }
        }

        /** Consumes a table, segmenting each visual row into column cells. */
        private fun table(lines: List<String>, from: Int, out: MutableList<NoteBlock>): Int {
            var index = from
            // Each row keeps the index of its source line.
            val rows = mutableListOf<Pair<Int, List<String>>>()
            while (index < lines.size && lines[index].trim().startsWith("|")) {
                rows += index to cells(lines[index]); index++
            }
            // Separator = every cell a `---` rule (alignment colons allowed).
            val separated = rows.size > 1 && rows[1].second.isNotEmpty() && rows[1].second.all { it.matches(SEPARATOR) }
            val alignments = if (separated) rows[1].second.map {
                // ":--" maps to START, "--:" to END and ":-:" to CENTER.
                when { it.startsWith(":") && it.endsWith(":") -> CellAlign.CENTER; it.endsWith(":") -> CellAlign.END; else -> CellAlign.START }
            } else emptyList()
            val content = if (separated) listOf(rows[0]) + rows.drop(2) else rows
            val columns = content.maxOf { it.second.size }.coerceAtLeast(1)
            // Widths ignore "**" and backticks but count underscores. For example, "**Total**"
            // measures 5, and "id" is raised to MIN_WIDTH, 5.
            val widths = (0 until columns).map { column ->
                (content.maxOf { (_, cells) -> cells.getOrNull(column).orEmpty().replace("**", "").replace("`", "").length })
                    .coerceIn(MIN_WIDTH, MAX_WIDTH)
            }
            for ((position, row) in content.withIndex()) {
                val source = row.first
                // Short rows are padded with empty cells up to the widest row.
                val renderedRow = (0 until columns).map { column ->
                    val literal = row.second.getOrNull(column).orEmpty()
                    // A lone "_" is not italic, because the length must exceed one.
                    val italic = literal.length > 1 && literal.startsWith("_") && literal.endsWith("_")
                    val stripped = literal.replace("**", "").replace("`", "")
                    val body = if (italic) stripped.substring(1, stripped.length - 1) else stripped
                    // Columns beyond the separator's cells fall back to START.
                    NoteCell(body, "**" in literal, italic, alignments.getOrElse(column) { CellAlign.START })
                }
                out += NoteBlock(
                    BlockKind.ROW, source, cells = renderedRow, header = separated && position == 0,
                    top = position == 0, bottom = position == content.lastIndex, widths = widths
                )
            }
            // This is the first line that is not a table row, where parsing resumes.
            return index
        }
    }
}
