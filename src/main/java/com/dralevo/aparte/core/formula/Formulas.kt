package com.dralevo.aparte.core.formula

/** Public API for finding, evaluating and writing back formulas in markdown. */
object Formulas {

    private const val MARKUP = "*_`"   // styling wrapped around a value, kept when the value is written back

    /** The formula a cell holds, or null when it holds none: the cleaned cell must start
     * with `=` and have a non-blank body after it. */
    fun source(cell: String): String? {
        // A lone "=" is not a formula. A body of only whitespace is rejected by the trim below.
        val body = NumberText.clean(cell).let { if (it.startsWith("=") && it.length >= 2) it.substring(1) else return null }
        return body.trim().takeIf { it.isNotEmpty() }
    }

    /** Does this markdown hold any formula - a table cell or an inline `{= }`? */
    fun has(markdown: String): Boolean =
        markdown.contains("{=") || Sheet.read(markdown).tables.any { t -> t.rows.any { r -> r.cells.any { source(it) != null } } }

    /** Evaluate every formula in [markdown]. [style] defaults to the one read from the
     * markdown itself; [year] is the full four-digit year a date's `'yy` means, null by
     * default. */
    fun evaluate(markdown: String, style: NumberStyle = NumberStyle.of(markdown), year: Int? = null): Evaluation =
        Evaluator(Sheet.read(markdown, style, year)).run()

    /** Just the problems. */
    fun problems(markdown: String, year: Int? = null): List<FormulaProblem> = evaluate(markdown, year = year).problems()

    /** [markdown] with every formula's result written in - table cells and inline formulas
     * alike. A table cell's content is replaced by its result, keeping the markup around it;
     * an inline formula is replaced by its bare result. Everything else keeps its text. */
    fun computed(markdown: String, style: NumberStyle = NumberStyle.of(markdown), year: Int? = null): String {
        val ev = evaluate(markdown, style, year)
        // With nothing evaluated, the input comes back untouched, CRLF endings included.
        if (ev.empty) return markdown
        // Line endings are normalized so indices match the parsed lines. The output is joined with
        // "\n" only.
        val lines = markdown.replace("\r\n", "\n").split('\n').toMutableList()

        ev.cells.entries.groupBy { it.key.line }.forEach { (line, cells) ->
            val parts = lines[line].split('|').toMutableList()
            // A row with a leading pipe splits into an empty first part, shifting columns by one:
            // "| a | b |" puts column 0 at part 1.
            val lead = if (lines[line].trim().startsWith("|")) 1 else 0
            cells.forEach { (ref, result) ->
                val at = ref.column + lead
                if (at < parts.size) {
                    val old = parts[at].trim()
                    val open = old.takeWhile { it in MARKUP }
                    // A cell of only markup was consumed whole by open, so close stays empty: "**"
                    // becomes "**result", not "**result**".
                    val close = old.takeLastWhile { it in MARKUP }.takeIf { old.length > open.length } ?: ""
                    parts[at] = " $open${result.text}$close "
                }
            }
            lines[line] = parts.joinToString("|")
        }

        // Replace back-to-front so earlier offsets stay valid.
        ev.inlines.groupBy { it.formula.line }.forEach { (line, results) ->
            val sb = StringBuilder(lines[line])
            results.sortedByDescending { it.formula.start }.forEach { r ->
                sb.replace(r.formula.start, r.formula.end, r.text)
            }
            lines[line] = sb.toString()
        }
        return lines.joinToString("\n")
    }
}
