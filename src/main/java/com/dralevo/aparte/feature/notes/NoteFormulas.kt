package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.formula.CellRef
import com.dralevo.aparte.core.formula.Evaluation
import com.dralevo.aparte.core.formula.Formulas
import com.dralevo.aparte.core.formula.NumberStyle
import com.dralevo.aparte.core.formula.Value
import kotlinx.datetime.TimeZone

/**
 * Re-derives a note's formula results from its raw text for display.
 */
object NoteFormulas {
    /**
     * Works out the `{=…}` in the assistant's reply as if it were appended to the note,
     * so names and lines resolve relative to where the answer will land. Only the reply's
     * own lines are rewritten.
     */
    fun reply(reply: String, note: String, year: Int?): ShownReply? {
        if ("{=" !in reply) return null
        val fold = { text: String -> text.replace("\r\n", "\n") }
        val anchor = fold(note).trimEnd('\n')
        // The reply starts after the note's lines and one blank separator line.
        val anchorLines = if (anchor.isEmpty()) 0 else anchor.split('\n').size + 1
        val combined = if (anchor.isEmpty()) reply else "$anchor\n\n$reply"
        // Numbers in the answer follow the note's style, or the reply's when the note is blank.
        val style = NumberStyle.of(anchor.ifBlank { reply })
        val evaluation = Formulas.evaluate(combined, style, year)
        // Only the reply's formulas; the note's own are left alone.
        val own = evaluation.inlines
            .filter { it.formula.line >= anchorLines }
            .sortedWith(compareBy({ it.formula.line }, { it.formula.start }))
        // Null when no formula falls inside the reply itself.
        if (own.isEmpty()) return null
        val lines = fold(reply).split('\n').toMutableList()
        for ((line, formulas) in own.groupBy { it.formula.line }) {
            val text = StringBuilder(lines[line - anchorLines])
            // Replace from the last formula on the line to the first, so earlier start and end
            // offsets stay valid after a replacement changes the line's length.
            formulas.sortedByDescending { it.formula.start }
                .forEach { text.replace(it.formula.start, it.formula.end, it.text) }
            lines[line - anchorLines] = text.toString()
        }
        // Each entry reads "result = source", with " — detail" added when the formula reported an
        // error.
        val worked = own.map { formula ->
            listOfNotNull(
                "${formula.text} = ${formula.formula.source}",
                formula.error?.detail,
            ).joinToString(" — ")
        }
        return ShownReply(lines.joinToString("\n"), worked)
    }

    /** Formulas of cells whose evaluation reported a problem. */
    fun failing(document: NoteDocument): Set<String> =
        document.blocks.flatMap { it.cells }.filter { it.problem != null }
            .mapNotNull { it.formula }.toSet()

    /** The local year of the given instant. */
    fun year(epochMillis: Long): Int =
        MeetingTime.local(epochMillis, TimeZone.currentSystemDefault()).year

    /** Text with its formulas evaluated; unchanged when it holds no `=`. */
    fun computed(text: String, year: Int?): String =
        if ("=" !in text) text else Formulas.computed(text, year = year)

    /**
     * Returns the document with cell and inline formulas replaced by their results, or the
     * document unchanged when nothing evaluates.
     */
    fun shown(document: NoteDocument, text: String, year: Int?): NoteDocument {
        if ("=" !in text) return document
        val evaluation = Formulas.evaluate(text, year = year)
        if (evaluation.empty) return document
        val lines = text.replace("\r\n", "\n").split('\n')
        var shown = document.blocks.map { block ->
            when (block.kind) {
                BlockKind.ROW -> row(block, evaluation)
                else -> inline(block, evaluation, lines)
            }
        }
        // Widths are set after results replace formulas, so they measure what is shown.
        shown = widths(shown)
        return document.copy(blocks = shown)
    }

    /** Replaces each computed cell's text with its result. */
    private fun row(block: NoteBlock, evaluation: Evaluation): NoteBlock {
        // Header rows keep their own text.
        if (block.header) return block
        val cells = block.cells.mapIndexed { col, cell ->
            val result = evaluation.cells[CellRef(block.first, col)] ?: return@mapIndexed cell
            cell.copy(
                text = result.text,
                // Numbers and errors are aligned to the end.
                align = if (result.value is Value.Num || result.error != null) CellAlign.END else cell.align,
                formula = "=${result.source}",
                problem = result.error?.detail,
            )
        }
        return block.copy(cells = cells)
    }

    private fun inline(block: NoteBlock, evaluation: Evaluation, lines: List<String>): NoteBlock {
        val formulas = (block.first..block.last).flatMap { evaluation.inlinesAt(it) }
        if (formulas.isEmpty() || block.spans.isEmpty()) return block
        // Swap each formula's source for its value inside the span that holds it.
        var spans = block.spans
        for (formula in formulas) {
            val source = lines[formula.formula.line].substring(formula.formula.start, formula.formula.end)
            // Only the first span holding the source text is changed, and only its first
            // occurrence; a source split across spans stays unchanged.
            val index = spans.indexOfFirst { source in it.text }
            if (index < 0) continue
            spans = spans.toMutableList().also {
                it[index] = it[index].copy(text = it[index].text.replaceFirst(source, formula.text))
            }
        }
        return block.copy(spans = spans)
    }

    /**
     * Sets each table's column widths from the longest shown text in each column,
     * kept between 5 and 28.
     */
    private fun widths(blocks: List<NoteBlock>): List<NoteBlock> {
        val out = blocks.toMutableList()
        var start = 0
        while (start < out.size) {
            // A table starts at a ROW block marked top and takes in the ROW blocks after it that
            // are not marked top.
            if (out[start].kind != BlockKind.ROW || !out[start].top) { start++; continue }
            var end = start
            while (end < out.lastIndex && out[end + 1].kind == BlockKind.ROW && !out[end + 1].top) end++
            val rows = out.subList(start, end + 1)
            val columns = (0 until rows.maxOf { it.cells.size })
                .map { c -> rows.maxOf { it.cells.getOrNull(c)?.text?.length ?: 0 }.coerceIn(5, 28) }
            for (i in start..end) out[i] = out[i].copy(widths = columns)
            start = end + 1
        }
        return out
    }
}
