package com.dralevo.aparte.core.formula

import com.dralevo.aparte.core.common.TextFold

/**
 * A markdown document read the way a spreadsheet reads it: the pipe tables it
 * contains and the `{=...}` formulas written inline in the prose.
 */
class Sheet(
    val tables: List<SheetTable>,
    val inlines: List<InlineFormula>,
    val style: NumberStyle,
    val year: Int? = null,
) {
    /** The indices of the tables whose title has the same key as [title]. */
    fun table(title: String): List<Int> {
        val needle = key(title)
        // A table without a title never matches; every matching index is returned, in document
        // order.
        return tables.indices.filter { tables[it].title?.let(Sheet::key) == needle }
    }

    companion object {
        private val FENCE = Regex("""^\s{0,3}(```|~~~)""")
        private val HEADING = Regex("""^\s{0,3}#{1,6}\s+(.*?)\s*#*\s*$""")

        /** `------`, `:------`, `------:` — the whole alignment row is dashes and colons. */
        private val SEPARATOR = Regex("""^:?-{2,}:?$""")

        /** Strip markdown emphasis so that `**Total**` matches a table called `Total`. */
        private val MARKUP = Regex("""[*_`]""")

        /**
         * Markup goes before trimming, so `** Total **` keys like `Total`; inner whitespace runs
         * collapse to one space.
         */
        fun key(name: String): String =
            MARKUP.replace(name, "").trim().let(TextFold::fold).replace(Regex("\\s+"), " ")

        /** The cells of one table line, `|` framing cut away. */
        fun cells(line: String): List<String> {
            var trimmed = line.trim()
            // Only one framing pipe is cut per side: `| a | b |` gives `a`, `b`; `||` gives one
            // empty cell.
            if (trimmed.startsWith("|")) trimmed = trimmed.drop(1)
            if (trimmed.endsWith("|")) trimmed = trimmed.dropLast(1)
            return trimmed.split('|').map(String::trim)
        }

        fun read(
            markdown: String,
            style: NumberStyle = NumberStyle.of(markdown),
            year: Int? = null,
        ): Sheet {
            val lines = markdown.replace("\r\n", "\n").split('\n')
            val tables = mutableListOf<SheetTable>()
            val inlines = mutableListOf<InlineFormula>()

            var title: String? = null
            var fenced = false
            var i = 0
            while (i < lines.size) {
                val line = lines[i]
                // A fence line opens or closes a code block; lines inside it are skipped.
                if (FENCE.containsMatchIn(line)) {
                    fenced = !fenced
                    i++
                    continue
                }
                if (fenced) {
                    i++
                    continue
                }

                HEADING.matchEntire(line)?.let {
                    title = it.groupValues[1].replace(MARKUP, "").trim()
                }

                // A table is a run of consecutive lines starting with `|`; its rows are never
                // scanned for inline formulas.
                if (line.trim().startsWith("|")) {
                    val first = i
                    val block = mutableListOf<Pair<Int, List<String>>>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        block.add(i to cells(lines[i]))
                        i++
                    }
                    // Header, separator, body: the second row only counts as a
                    // separator when all of its cells are dashes and colons.
                    val headed =
                        block.size > 1 && block[1].second.isNotEmpty() &&
                            block[1].second.all { SEPARATOR.matches(it) }
                    val header = if (headed) block[0].second else emptyList()
                    // Without a separator row every line is body and the header stays empty, so
                    // column lookups find nothing.
                    val body = if (headed) block.drop(2) else block
                    tables.add(
                        SheetTable(title, header, body.map { SheetRow(it.first, it.second) },
                            first, i - 1),
                    )
                    // No increment: i already points at the first line after the block, which
                    // still needs heading and formula checks.
                    continue
                }

                // Formulas bind to the latest table, even past a new heading, or to null before
                // any table.
                inlines.addAll(inline(line, i, tables.lastIndex.takeIf { it >= 0 }))
                i++
            }
            return Sheet(tables, inlines, style, year)
        }

        /** The `{=...}` formulas on one line, each bound to the table above it. */
        private fun inline(line: String, index: Int, table: Int?): List<InlineFormula> {
            val found = mutableListOf<InlineFormula>()
            var from = 0
            while (true) {
                val open = line.indexOf("{=", from)
                if (open < 0) return found
                // The expression ends at the first unnested `}` that is not inside a string.
                var quote: Char? = null
                var depth = 0
                var close = -1
                for (j in open + 2 until line.length) {
                    val c = line[j]
                    when {
                        quote != null -> if (c == quote) quote = null
                        c == '"' -> quote = c
                        c == '{' -> depth++
                        c == '}' -> if (depth == 0) { close = j; break } else depth--
                    }
                }
                // An unclosed formula ends the scan; any later `{=` on this line is not read.
                if (close < 0) return found
                // For `x {=a+1} y`: start 2, end 8 (exclusive, past the `}`), expression `a+1`.
                found.add(
                    InlineFormula(
                        line = index,
                        start = open,
                        end = close + 1,
                        source = line.substring(open + 2, close).trim(),
                        table = table,
                    ),
                )
                from = close + 1
            }
        }
    }
}
