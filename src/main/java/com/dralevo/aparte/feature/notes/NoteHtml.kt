/*
 * Builds a self-contained HTML page for printing a note. render parses the text with
 * NoteDocument.parse and writes a head holding the escaped title and the inline STYLE. It then
 * walks the blocks, grouping runs of rows into tables and passing every other block to block,
 * which hands list items and callouts to their own helpers. Inline text goes through spans, and
 * user text passes through escape before it is appended. Every helper writes into the one
 * StringBuilder passed down, so the order of calls is the order of the output, and document wraps
 * the finished page with its title in a PrintDocument.
 */
package com.dralevo.aparte.feature.notes

/**
 * Renders a note, parsed as a [NoteDocument], as an HTML document for printing.
 */
object NoteHtml {

    fun document(title: String, text: String): PrintDocument =
        PrintDocument(title, render(title, text))

    /** The full HTML page for a note, with its title as a heading unless it opens with one. */
    fun render(title: String, text: String): String {
        val blocks = NoteDocument.parse(text).blocks
        val out = StringBuilder()
        out.append("<html><head><title>")
            .append(escape(title))
            .append("</title><style>")
            .append(STYLE)
            .append("</style></head><body>")
        // The title heading is skipped only when the note already opens with an H1, so the page
        // never shows two top headings. An empty note has no first block, so the heading is still
        // written as long as the title is not blank.
        if (title.isNotBlank() && blocks.firstOrNull()?.kind != BlockKind.H1) {
            out.append("<h1>").append(escape(title)).append("</h1>")
        }
        var i = 0
        while (i < blocks.size) {
            val block = blocks[i]
            if (block.kind == BlockKind.ROW) {
                // A table runs until a non-row block or the top row of the next table.
                var end = i + 1
                // For ROW(top), ROW, ROW(top), PARAGRAPH, the first pass stops at index 2 and
                // renders rows 0–1 as one table. The next pass renders row 2 alone, and the
                // paragraph follows. Since end starts at i + 1, each pass advances by at least one
                // block.
                while (
                    end < blocks.size &&
                    blocks[end].kind == BlockKind.ROW && !blocks[end].top
                ) end++
                table(blocks.subList(i, end), out)
                i = end
                // This skips the i++ below, because i has already moved past every row the table
                // consumed.
                continue
            }
            block(block, out)
            i++
        }
        out.append("</body></html>")
        return out.toString()
    }

    private fun block(block: NoteBlock, out: StringBuilder) {
        when (block.kind) {
            BlockKind.H1 -> out.append("<h1>").append(spans(block.spans)).append("</h1>")
            BlockKind.H2 -> out.append("<h2>").append(spans(block.spans)).append("</h2>")
            BlockKind.H3 -> out.append("<h3>").append(spans(block.spans)).append("</h3>")
            BlockKind.PARAGRAPH -> out.append("<p>").append(spans(block.spans)).append("</p>")
            BlockKind.QUOTE -> out.append("<blockquote>")
                .append(spans(block.spans)).append("</blockquote>")
            BlockKind.RULE -> out.append("<hr>")
            BlockKind.CODE -> out.append("<pre>").append(escape(block.text)).append("</pre>")
            BlockKind.EMBED -> out.append("<p class=\"embed\">")
                .append(escape(block.text)).append("</p>")
            BlockKind.MEETING -> {
                // A null or blank meeting title falls back to the block's plain text.
                val label = block.title?.ifBlank { null } ?: block.plain
                out.append("<p class=\"embed\">").append(escape(label)).append("</p>")
            }
            BlockKind.ITEM -> item(block, out)
            BlockKind.CALLOUT -> callout(block, out)
            // A stray row still renders, as a one-row table.
            BlockKind.ROW -> table(listOf(block), out)
        }
    }

    private fun item(block: NoteBlock, out: StringBuilder) {
        // A done state beats numbering, so a checked item with an ordered value shows a ballot box
        // and not its number. Level 2 indents by 2 × 18 = 36pt.
        val marker = when {
            block.done == true -> CHECKED
            block.done == false -> UNCHECKED
            block.ordered != null -> "${escape(block.ordered)}."
            else -> BULLET
        }
        val done = block.done == true
        out.append("<p class=\"").append(if (done) "item done" else "item")
            .append("\" style=\"margin-left: ")
            .append(block.level * INDENT_PT).append("pt\">")
            .append(marker).append(" ").append(spans(block.spans)).append("</p>")
    }

    private fun callout(block: NoteBlock, out: StringBuilder) {
        out.append("<div class=\"callout\">")
        // A non-null title always gets its bold line, even when it is blank.
        block.title?.let { out.append("<p><b>").append(escape(it)).append("</b></p>") }
        // With no spans the body paragraph is left out, so the callout may hold only its title or
        // nothing at all.
        if (block.spans.isNotEmpty()) {
            out.append("<p>").append(spans(block.spans)).append("</p>")
        }
        out.append("</div>")
    }

    private fun table(rows: List<NoteBlock>, out: StringBuilder) {
        out.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">")
        for (row in rows) {
            out.append("<tr>")
            val cell = if (row.header) "th" else "td"
            for (c in row.cells) {
                out.append("<").append(cell)
                when (c.align) {
                    CellAlign.CENTER -> out.append(" align=\"center\"")
                    CellAlign.END -> out.append(" align=\"right\"")
                    CellAlign.START -> out.append(" align=\"left\"")
                }
                out.append(">")
                // Italic is applied before bold, so a bold italic cell "x" becomes
                // <b><i>x</i></b>.
                var body = escape(c.text)
                if (c.italic) body = "<i>$body</i>"
                if (c.bold) body = "<b>$body</b>"
                out.append(body).append("</").append(cell).append(">")
            }
            out.append("</tr>")
        }
        out.append("</table>")
    }

    /** Inline HTML for one block; bold/italic/code spans survive the trip. */
    private fun spans(spans: List<NoteSpan>): String = spans.joinToString("") { span ->
        var html = escape(span.text)
        // Code is innermost, then italic, then bold, and the anchor goes outermost. A bold italic
        // code span "x" with an https link becomes <a href="…"><b><i><code>x</code></i></b></a>.
        if (span.code) html = "<code>$html</code>"
        if (span.italic) html = "<i>$html</i>"
        if (span.bold) html = "<b>$html</b>"
        // Only https links become anchors; other targets export as the visible text alone.
        val link = span.link
        if (link != null && link.startsWith("https://", ignoreCase = true)) {
            // The href is escaped because escape turns a double quote into &quot;, so a quote in
            // the link cannot close the attribute.
            html = "<a href=\"${escape(link)}\">$html</a>"
        }
        html
    }

    /**
     * Escapes text for both element content and attribute values.
     */
    fun escape(text: String): String = buildString(text.length) {
        // Single quotes pass through unchanged, so this is only enough inside double-quoted
        // attributes, which is how every attribute here is written. The builder is presized to the
        // input length.
        for (ch in text) {
            when (ch) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                else -> append(ch)
            }
        }
    }

    // Indent per list level, in points.
    private const val INDENT_PT = 18

    /**
     * These glyph constants are HTML character references appended without escaping, so they must
     * stay valid entity syntax.
     */
    private const val BULLET = "&#8226;"

    // Unicode ballot-box glyphs.
    private const val UNCHECKED = "&#9744;"

    private const val CHECKED = "&#9745;"

    // Print stylesheet, sized in points.
    private const val STYLE =
        "body { font-family: sans-serif; font-size: 11pt; color: #1d1d1f; } " +
            "h1 { font-size: 20pt; margin-top: 0pt; margin-bottom: 8pt; } " +
            "h2 { font-size: 15pt; margin-top: 14pt; margin-bottom: 6pt; } " +
            "h3 { font-size: 12pt; margin-top: 10pt; margin-bottom: 4pt; } " +
            "p { margin-top: 4pt; margin-bottom: 4pt; } " +
            "p.item { margin-top: 2pt; margin-bottom: 2pt; } " +
            "p.done { color: #86868b; } " +
            "p.embed { color: #6e6e73; font-style: italic; } " +
            "blockquote { margin-left: 12pt; color: #515154; font-style: italic; } " +
            "div.callout { margin-top: 6pt; margin-bottom: 6pt; padding: 6pt; " +
            "background-color: #f2f2f7; } " +
            "pre { font-family: monospace; font-size: 9pt; padding: 6pt; " +
            "background-color: #f2f2f7; } " +
            "code { font-family: monospace; } " +
            "table { margin-top: 6pt; margin-bottom: 6pt; } " +
            "th { background-color: #f2f2f7; } " +
            "a { color: #0a60d0; }"
}
