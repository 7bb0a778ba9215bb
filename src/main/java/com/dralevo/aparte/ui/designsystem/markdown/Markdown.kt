package com.dralevo.aparte.ui.designsystem.markdown

/**
 * Parser markdown para el chat de Aparte: tolera streaming.
 * Los bloques se leen línea a línea y el inline se resuelve con una pila de delimitadores.
 */
object Markdown {
    /**
     * Parsea markdown. [streaming] = true marca la última línea como abierta (todavía
     * incompleta). Con [citations] = false los `[#n]` no se leen como citas y quedan como texto.
     */
    fun parse(
        text: String,
        streaming: Boolean = false,
        citations: Boolean = true,
    ): List<Block> {
        // The hidden character sits between `[` and `#`, so no citation pattern matches. The
        // recursive call uses the default citations = true and cannot loop.
        if (!citations) {
            // se oculta el `#` de `[#` para que no se lean citas y se restaura al final.
            val guard = CITATION_OPEN.replace(text) { "[" + it.groupValues[1] + HIDDEN_HASH }
            return parse(guard, streaming).map { it.restored() }
        }
        val raw = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        // Only the last line can be open, and only when streaming. Empty text gives one blank line
        // and so no blocks.
        return blocks(raw.mapIndexed { i, it -> Line(tabs(it), streaming && i == raw.lastIndex) })
    }

    /**
     * Inline suelto. [open] = texto incompleto en streaming: cierra énfasis y código abiertos
     * y oculta una cita sin cerrar al final.
     */
    fun inline(text: String, open: Boolean = false): Inline =
        // cita sin cerrar al final: se oculta hasta que llegue el cierre.
        InlineParser(if (open && '[' in text) PARTIAL_CITATION.replace(text, "") else text, open).parse()

    /** Texto plano: quita las citas `[#n]` fuera de fences y de spans de código. */
    fun plain(text: String): String {
        var fence: String? = null
        return text.replace("\r\n", "\n").lines().joinToString("\n") { line ->
            val match = fenceOf(line)
            val current = fence
            if (current != null) {
                // Only a close matching the opening marker ends the fence. Lines inside a fence
                // keep their citations.
                if (match != null && closes(match, current)) fence = null
                line
            } else if (match != null && opens(match)) {
                fence = match.groupValues[2]
                line
            } else {
                uncite(line)
            }
        }
    }

    // --- internos: una línea a la vez ---

    // Sustituto del `#` de `[#` cuando las citas están desactivadas; se restaura al salir.
    private const val HIDDEN_HASH = '\uE000'
    /**
     * The captured whitespace is kept, so `[ #3]` is hidden as well.
     */
    private val CITATION_OPEN = Regex("""\[(\s*)#""")

    /**
     * Every U+E000 becomes `#`. The extensions below walk every block kind that carries text.
     */
    private fun restored(text: String): String = text.replace(HIDDEN_HASH, '#')
    private fun Inline.restored(): Inline = copy(text = restored(text))
    private fun Block.restored(): Block = when (this) {
        is Block.Heading -> copy(inline = inline.restored())
        is Block.Paragraph -> copy(lines = lines.map { it.restored() })
        is Block.Bullets -> copy(items = items.map { it.copy(blocks = it.blocks.map { block -> block.restored() }) })
        is Block.Quote -> copy(
            blocks = blocks.map { it.restored() },
            alert = alert?.let { it.copy(title = it.title?.restored()) },
        )
        is Block.Table -> copy(header = header.map { it.restored() }, rows = rows.map { row -> row.map { it.restored() } })
        is Block.Code -> copy(text = restored(text))
        Block.Rule -> this
    }

    /** Quita las citas de una línea sin tocar los spans de código. */
    private fun uncite(line: String): String {
        val out = StringBuilder()
        var at = 0
        CODE_SPAN.findAll(line).forEach { code ->
            out.append(CITATION.replace(line.substring(at, code.range.first), ""))
            out.append(code.value)
            at = code.range.last + 1
        }
        out.append(CITATION.replace(line.substring(at), ""))
        val clean = out.toString().trimEnd()
        // Indentation survives only if the line had it, so a removed leading citation leaves no
        // space. Example: "[#1] foo" gives "foo".
        return if (line.firstOrNull()?.isWhitespace() == true) clean else clean.trimStart()
    }

    /**
     * Una línea de fuente y si está abierta (la última en streaming). La indentación se mide
     * en espacios; los tabs se expanden al leer.
     */
    private class Line(val text: String, val open: Boolean) {
        /**
         * Counts spaces only, which is why tabs() runs first. An all-space line reports its full
         * length.
         */
        val indent: Int get() = text.indexOfFirst { it != ' ' }.let { if (it < 0) text.length else it }
        val blank: Boolean get() = text.isBlank()
        /**
         * Removes at most the leading spaces, so content never loses characters. With indent 1,
         * drop(4) on " c" gives "c".
         */
        fun drop(n: Int): Line = Line(text.substring(minOf(n, indent)), open)
        fun with(text: String): Line = Line(text, open)
    }

    /** Los tabs valen a columnas de 4, como en CommonMark, antes de medir la indentación. */
    private fun tabs(line: String): String {
        if ('\t' !in line) return line
        val lead = line.takeWhile { it == ' ' || it == '\t' }
        var col = 0
        // Tabs advance to the next multiple of 4. Example: " \t" becomes 4 spaces and "\t  \t"
        // becomes 8. Tabs after the first non-blank character are left as they are.
        for (c in lead) col = if (c == '\t') col + 4 - col % 4 else col + 1
        return " ".repeat(col) + line.substring(lead.length)
    }

    // CommonMark: estas construcciones llevan como mucho tres espacios de indentación.
    private fun marked(text: String, marks: String): Boolean = text.indexOfFirst { it != ' ' }.let { it in 0..3 && text[it] in marks }

    private val FENCE = Regex("""^( {0,3})(`{3,}|~{3,})(.*)$""")
    private fun fenceOf(text: String): MatchResult? = if (marked(text, "`~")) FENCE.matchEntire(text) else null

    /** Un fence de backticks no abre si su info string lleva backticks (regla de CommonMark). */
    private fun opens(match: MatchResult): Boolean = !match.groupValues[2].startsWith("`") || '`' !in match.groupValues[3]

    private fun closes(match: MatchResult, fence: String): Boolean =
        match.groupValues[2].first() == fence.first() &&
            match.groupValues[2].length >= fence.length &&
            match.groupValues[3].isBlank()

    private val HEADING = Regex("""^ {0,3}(#{1,6})(?:[ \t]+(.*))?$""")
    private fun headingOf(text: String): MatchResult? = if (marked(text, "#")) HEADING.matchEntire(text) else null

    /** Quita la secuencia de cierre decorativa (`## Hola ##`). */
    private fun closed(content: String): String {
        // Example: "Hola ##" gives "Hola". "Hola#" is kept whole because a closing run needs a
        // space or tab before it.
        var end = content.length
        while (end > 0 && (content[end - 1] == ' ' || content[end - 1] == '\t')) end--
        var hashes = end
        while (hashes > 0 && content[hashes - 1] == '#') hashes--
        val boundary = hashes
        var gap = boundary
        while (gap > 0 && (content[gap - 1] == ' ' || content[gap - 1] == '\t')) gap--
        return if (boundary < end && gap < boundary) content.substring(0, gap) else content.substring(0, end)
    }

    private fun isRule(text: String): Boolean {
        val mark = text.indexOfFirst { it != ' ' }.takeIf { it in 0..3 }?.let { text[it] } ?: return false
        if (mark != '-' && mark != '*' && mark != '_') return false
        var count = 0
        // Counting starts at the first mark, and spaces or tabs between marks are allowed. "- - -"
        // counts 3, while "--" fails.
        for (i in text.indexOf(mark) until text.length) when (text[i]) {
            mark -> count++
            ' ', '\t' -> {}
            else -> return false
        }
        return count >= 3
    }

    private val QUOTE = Regex("""^ {0,3}> ?(.*)$""")
    private fun quoteOf(text: String): MatchResult? = if (marked(text, ">")) QUOTE.matchEntire(text) else null

    private val ALERT = Regex("""^ {0,3}\[!([A-Za-z]+)][ \t]*(.*)$""")

    private val DELIMITER = Regex("""^ {0,3}\|?\s*:?-+:?\s*(?:\|\s*:?-+:?\s*)*\|?\s*$""")
    /**
     * Groups are indent, marker, gap and content. A marker needs a space or end of line after it,
     * so "-foo" and "1.5" stay text.
     */
    private val ITEM = Regex("""^( *)([-*+•]|\d{1,9}[.)])( +|$)(.*)$""")

    private fun itemOf(text: String): MatchResult? {
        val at = text.indexOfFirst { it != ' ' }
        // No three-space limit here, because nested items sit deeper.
        return if (at >= 0 && (text[at] in "-*+•" || text[at].isDigit())) ITEM.matchEntire(text) else null
    }

    /** Casilla de tarea (`[ ]`, `[x]`) al inicio de un ítem. */
    private val TASK = Regex("""^\[([ xX])](?: +(.*)|$)""")
    // una fila delimitadora a medias en streaming.
    private val PARTIAL_DELIMITER = Regex("""^ {0,3}\|[\s:|-]*$""")
    // una alerta a medias en streaming (`[!WARNIN`).
    private val PARTIAL_ALERT = Regex("""^ {0,3}\[(?:!([A-Za-z]*)]?)?$""")

    private val PARTIAL_CITATION = Regex("""\[\s*#[\d\s,;#]*$""")

    /**
     * Also swallows the spaces and tabs before the brackets. Example: "see [#1, #2]" becomes
     * "see".
     */
    private val CITATION = Regex("""[ \t]*\[\s*#\d+(?:\s*[,;]\s*#?\d+)*\s*]""")
    private val CODE_SPAN = Regex("""(`+)(.+?)\1""")

    /** Líneas que cortan un párrafo o una continuación perezosa. */
    private fun starts(
        lines: List<Line>,
        i: Int,
    ): Boolean {
        val line = lines[i]
        return fence(line) != null ||
            headingOf(line.text) != null ||
            isRule(line.text) ||
            quoteOf(line.text) != null ||
            itemOf(line.text) != null ||
            table(lines, i) != null
    }

    /**
     * A backtick fence whose info string holds a backtick falls through to paragraph text.
     */
    private fun fence(line: Line): MatchResult? = fenceOf(line.text)?.takeIf { opens(it) }

    private fun blocks(lines: List<Line>): List<Block> {
        val out = ArrayList<Block>()
        val paragraph = ArrayList<Line>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val heading = headingOf(line.text)
            val opening = fence(line)
            when {
                line.blank -> flush(paragraph, out).also { i++ }
                opening != null -> i = flush(paragraph, out).let { code(lines, i, opening, out) }
                heading != null ->
                    flush(paragraph, out).also {
                        out += Block.Heading(heading.groupValues[1].length, inline(closed(heading.groupValues[2]).trim(), line.open))
                        i++
                    }
                // A `---` under paragraph text closes the paragraph and becomes a rule. Setext
                // headings are not recognised.
                isRule(line.text) ->
                    flush(paragraph, out).also {
                        out += Block.Rule
                        i++
                    }
                quoteOf(line.text) != null -> i = flush(paragraph, out).let { quote(lines, i, out) }
                else -> {
                    // la tabla va antes que la lista: `- a | b` sobre una delimitadora es tabla.
                    val grid = table(lines, i)
                    val item = if (grid == null) itemOf(line.text) else null
                    when {
                        grid != null -> i = flush(paragraph, out).let { table(lines, i, grid, out) }
                        item != null -> i = flush(paragraph, out).let { list(lines, i, item, out) }
                        else -> paragraph += line.also { i++ }
                    }
                }
            }
        }
        flush(paragraph, out)
        return out
    }

    private fun code(
        lines: List<Line>,
        from: Int,
        fence: MatchResult,
        out: MutableList<Block>,
    ): Int {
        val indent = fence.groupValues[1].length
        val marker = fence.groupValues[2]
        // Example: "```{.Kotlin} title" gives "kotlin". An empty info string gives null.
        val language = fence.groupValues[3].trim().split(' ', '\t').first().trim('{', '}', '.').lowercase().ifEmpty { null }
        val body = ArrayList<String>()
        var i = from + 1
        while (i < lines.size) {
            val close = fenceOf(lines[i].text)
            // Only a run of the same character, at least as long as the opener and with nothing
            // after it, closes the fence. Anything else is body.
            if (close != null && closes(close, marker)) {
                out += Block.Code(language, body.joinToString("\n"), closed = true)
                return i + 1
            }
            body += lines[i].drop(indent).text
            i++
        }
        // abierto al final: un cierre a medio tipear no es código.
        val lastLine = body.lastOrNull()
        // Example: while streaming, a last body line of two backticks is dropped because it may be
        // the start of the closing fence.
        if (lastLine != null && lines.last().open && lastLine.isNotEmpty() && lastLine.all { it == marker.first() }) body.removeAt(body.lastIndex)
        // An unterminated fence is emitted with closed = false whether or not the text is
        // streaming.
        out += Block.Code(language, body.joinToString("\n"), closed = false)
        return i
    }

    private fun quote(
        lines: List<Line>,
        from: Int,
        out: MutableList<Block>,
    ): Int {
        // junta contenido (prefijo recortado) y continuaciones perezosas en un solo recorrido.
        val inner = ArrayList<Line>()
        var i = from
        while (i < lines.size) {
            val line = lines[i]
            val match = quoteOf(line.text)
            if (match != null) {
                inner += line.with(match.groupValues[1])
            } else if (line.blank) {
                break
            } else {
                // lazy solo sobre párrafo: una vacía o un bloque nuevo (heading, fence, `---`,
                // lista) corta.
                val last = inner.lastOrNull()
                // A bare `>` line followed by plain text therefore ends the quote.
                if (last == null || last.blank || starts(lines, i)) break
                inner += line.with(line.text.trimStart())
            }
            i++
        }
        val first = inner.firstOrNull()
        val marker = first?.let { ALERT.matchEntire(it.text) }
        // An unknown kind such as `[!FOO]` leaves the marker line as ordinary quote text.
        val kind = marker?.let { m -> AlertKind.entries.firstOrNull { it.name.equals(m.groupValues[1], ignoreCase = true) } }
        when {
            // When the first line is open and still matches PARTIAL_ALERT, including a complete
            // but unknown `[!FOO]`, the result is an empty quote. marker is non-null whenever kind
            // is.
            first != null && kind != null -> {
                val title = marker!!.groupValues[2].trim().takeIf { it.isNotEmpty() }?.let { inline(it, first.open) }
                out += Block.Quote(blocks(inner.drop(1)), Alert(kind, title))
            }
            // alerta a medio tipear (`[`, `[!WARN`): cita vacía hasta que se complete.
            first != null && first.open && PARTIAL_ALERT.matches(first.text) ->
                out += Block.Quote(emptyList(), null)
            else -> out += Block.Quote(blocks(inner), null)
        }
        return i
    }

    /** Primera línea = header; siguiente delimitadora = alineación de columnas. */
    private fun table(
        lines: List<Line>,
        i: Int,
    ): Pair<List<String>, List<CellAlign>?>? {
        val line = lines[i]
        if ('|' !in line.text) return null
        val next = lines.getOrNull(i + 1)
        return when {
            // The next line must contain `|` as well as match DELIMITER, so a bare "---" is never
            // a delimiter row. Both streaming cases return null alignments, which the builder
            // treats as header only.
            next != null && line.text.trim().isNotEmpty() && '|' in next.text && DELIMITER.matches(next.text) -> cells(line.text) to cells(next.text).map { it.align() }
            // media fila en streaming: se muestra ya como header, sin columnas todavía.
            line.open && line.text.trimStart().startsWith("|") -> cells(line.text) to null
            // media delimitadora en streaming (`|--`): también header sin columnas.
            next != null && next.open && line.text.trimStart().startsWith("|") && PARTIAL_DELIMITER.matches(next.text) -> cells(line.text) to null
            else -> null
        }
    }

    private fun table(
        lines: List<Line>,
        from: Int,
        grid: Pair<List<String>, List<CellAlign>?>,
        out: MutableList<Block>,
    ): Int {
        val (header, aligns) = grid
        val size = header.size
        val open = lines[from].open
        val head = header.map { inline(it, open) }
        if (aligns == null) {
            out += Block.Table(head, List(size) { CellAlign.START }, emptyList())
            // Skips the header and the half delimiter. minOf keeps the index in bounds when the
            // header is the last line.
            return minOf(from + 2, lines.size)
        }
        val rows = ArrayList<List<Inline>>()
        var i = from + 2
        while (i < lines.size && !lines[i].blank && '|' in lines[i].text && (!starts(lines, i) || table(lines, i)?.let { it.second == null } == true)) {
            val rowLine = lines[i]
            val cellsLine = cells(rowLine.text)
            // Each row is cut or padded to the header width. Example: with three header cells,
            // "a|b" gives a, b and an empty cell, and a fourth cell is dropped.
            rows += List(size) { c -> inline(cellsLine.getOrElse(c) { "" }, rowLine.open) }
            i++
        }
        out += Block.Table(head, List(size) { aligns.getOrElse(it) { CellAlign.START } }, rows)
        return i
    }

    /** Parte una fila en celdas; `\|` es un `|` literal. */
    private fun cells(row: String): List<String> {
        // At most one outer pipe is removed per side. A trailing escaped `\|` stays as a literal
        // pipe.
        val text = row.trim().let { if (it.startsWith("|")) it.drop(1) else it }.let {
            if (it.endsWith("|") && !it.endsWith("\\|")) it.dropLast(1) else it
        }
        val out = ArrayList<String>()
        val cell = StringBuilder()
        var i = 0
        while (i < text.length) {
            // Only `\|` is unescaped here. Other backslashes are left for the inline parser.
            if (text[i] == '\\' && text.getOrNull(i + 1) == '|') {
                cell.append('|').also { i++ }
            } else if (text[i] == '|') {
                out += cell.toString().trim().also { cell.clear() }
            } else {
                cell.append(text[i])
            }
            i++
        }
        out += cell.toString().trim()
        return out
    }

    private fun String.align(): CellAlign =
        trim().let {
            when {
                // length > 1 keeps a lone `:` from counting as centred. ":-" and "-" both give
                // START.
                it.startsWith(":") && it.endsWith(":") && it.length > 1 -> CellAlign.CENTER
                it.endsWith(":") -> CellAlign.END
                else -> CellAlign.START
            }
        }

    private fun ordered(match: MatchResult) = match.groupValues[2].first().isDigit()

    private fun list(
        lines: List<Line>,
        from: Int,
        first: MatchResult,
        out: MutableList<Block>,
    ): Int {
        val ordered = ordered(first)
        // ITEM caps the number at nine digits, so toInt cannot overflow. Example: "007)" starts at
        // 7.
        val start = if (ordered) first.groupValues[2].dropLast(1).toInt() else 1
        val items = ArrayList<ListItem>()
        var i = from
        var known: MatchResult? = first
        while (i < lines.size) {
            val match = known ?: itemOf(lines[i].text) ?: break
            known = null
            // `* * *` also matches ITEM, so the rule check stops it from becoming an item.
            // Switching between bullets and numbers also ends the list.
            if (ordered(match) != ordered || isRule(lines[i].text)) break
            i = item(lines, i, match, items)
            // tras un blanco, un ítem del mismo tipo es hermano; cualquier otra cosa corta la lista.
            if (i < lines.size && lines[i].blank) {
                val next = (i until lines.size).firstOrNull { !lines[it].blank }
                val sibling = next?.let { itemOf(lines[it].text) }
                if (sibling != null && ordered(sibling) == ordered) {
                    i = next!!
                    known = sibling
                } else {
                    break
                }
            }
        }
        out += Block.Bullets(ordered, start, items)
        return i
    }

    /**
     * Recopila un ítem: el contenido empieza en la columna tras el marcador y sus espacios.
     * Las líneas más sangradas que el marcador continúan el ítem; una línea sin sangría solo
     * continúa un párrafo. Las listas anidadas salen solas de la sangría.
     */
    private fun item(
        lines: List<Line>,
        from: Int,
        match: MatchResult,
        items: MutableList<ListItem>,
    ): Int {
        val indent = match.groupValues[1].length
        // The content column is indent + marker length + gap, with the gap counted as 1 when it is
        // 0 or more than 4. Example: "1.   foo" gives 0 + 2 + 3 = 5.
        val gap = match.groupValues[3].length
        // sin espacio o con más de cuatro tras el marcador, el contenido empieza a uno.
        val column = indent + match.groupValues[2].length + (gap.takeIf { it in 1..4 } ?: 1)
        val content = mutableListOf(lines[from].with(match.groupValues[4]))
        var i = from + 1
        while (i < lines.size) {
            val line = lines[i]
            if (line.blank) {
                // una vacía sigue en el ítem si la próxima línea con contenido está sangrada.
                val next = (i until lines.size).firstOrNull { !lines[it].blank }
                // The blank is kept as an empty line so the nested blocks() still sees a paragraph
                // break.
                if (next != null && lines[next].indent > indent) {
                    content += line.with("")
                    i++
                    continue
                }
                break
            }
            val sibling = itemOf(line.text)
            // A marker at the same or smaller indent ends this item. Deeper markers stay inside
            // and become a nested list through blocks(content).
            if (sibling != null && sibling.groupValues[1].length <= indent) break
            // Compared with the marker's indent, not the content column, and drop(column) strips
            // only leading spaces. Example: under "- a", " c" still continues the item as "c".
            if (line.indent > indent) {
                // sangrado bajo la columna del marker: continúa el ítem...
                content += line.drop(column)
            } else {
                // ...una línea plana solo sigue un párrafo, nunca tras una vacía ni un bloque nuevo.
                if (content.last().blank || starts(lines, i)) break
                content += line.with(line.text.trimStart())
            }
            i++
        }
        // The box is read only from the first content line. checked is null without a box, false
        // for `[ ]`, and true for `[x]` or `[X]`.
        val task = TASK.matchEntire(content.first().text)
        if (task != null) content[0] = content.first().with(task.groupValues[2])
        items += ListItem(task?.let { it.groupValues[1] != " " }, blocks(content))
        return i
    }

    private fun flush(
        paragraph: MutableList<Line>,
        out: MutableList<Block>,
    ) {
        // Each source line becomes its own Inline. The backslash is removed before trimEnd, so `a
        // \` becomes "a".
        if (paragraph.isEmpty()) return
        // el `\` final (salto duro de CommonMark) se quita.
        out += Block.Paragraph(paragraph.map { inline(it.text.trim().removeSuffix("\\").trimEnd(), it.open) })
        paragraph.clear()
    }

    // --- el inline ---

    /**
     * Lexer de una pasada + resolución de énfasis por pila de delimitadores (reglas de flanco
     * y de múltiplos de tres de CommonMark). Los delimitadores no emparejados vuelven a ser
     * literales. Los enlaces parsean su etiqueta con su propio parser.
     */
    private class InlineParser(
        private val src: String,
        private val open: Boolean,
    ) {
        companion object {
            // autolink `<url>`: solo destinos absolutos http/https/mailto.
            val AUTOLINK = Regex("""<((?:https?://|mailto:)[^\s<>]+)>""", RegexOption.IGNORE_CASE)

            // URL suelta (extensión GFM); la puntuación final se recorta en bare().
            val BARE = Regex("https?://[^\\s<>\\[\\]]+")
            const val PUNCTUATION = "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
            const val TRAILING = ".,;:!?'\""
        }

        sealed interface Node

        class Text(val text: StringBuilder) : Node

        class Code(val text: String) : Node

        /** Un tramo de `*`, `_` o `~` que puede abrir y/o cerrar énfasis; [count] baja al emparejarse. */
        class Delim(
            val char: Char,
            var count: Int,
            val canOpen: Boolean,
            val canClose: Boolean,
        ) : Node

        class Styled(val kind: SpanKind, val children: List<Node>, val url: String? = null) : Node

        class Group(val children: List<Node>) : Node

        private class Target(
            val label: String,
            val url: String?,
            val end: Int,
        )

        private val nodes = ArrayList<Node>()

        /**
         * close() runs after emphasis(), so only openers left unmatched get wrapped.
         */
        fun parse(): Inline {
            scan()
            emphasis(nodes)
            if (open) close()
            return flatten(nodes)
        }

        /** Nodos sin aplanar, para la etiqueta de un enlace: `[**x**](u)` sale en negrita. */
        fun nodes(): List<Node> {
            // scan() appends to nodes, so each instance parses once. Without close(), unmatched
            // delimiters in a link label stay literal.
            scan()
            emphasis(nodes)
            return nodes
        }

        private fun scan() {
            var i = 0
            while (i < src.length) {
                i =
                    when (src[i]) {
                        '\\' -> escape(i)
                        '`' -> code(i)
                        '*', '_', '~' -> delim(i)
                        '[' -> link(i)
                        '!' -> image(i)
                        '<' -> autolink(i)
                        'h' -> bare(i)
                        else -> {
                            var end = i + 1
                            while (end < src.length && !special(src[end])) end++
                            text(src.subSequence(i, end))
                            end
                        }
                    }
            }
        }

        /**
         * `h` ends every plain run so bare() can test for a URL. When none is found, the `h`
         * merges back into the text.
         */
        private fun special(c: Char): Boolean =
            when (c) {
                '!', '*', '<', '[', '\\', '_', '`', 'h', '~' -> true
                else -> false
            }

        /**
         * Adjacent text merges into one node. cite() relies on this, since `[#1]` arrives as `[`
         * from a failed link followed by `#1]` from the plain branch.
         */
        private fun text(s: CharSequence) {
            (nodes.lastOrNull() as? Text)?.text?.append(s) ?: nodes.add(Text(StringBuilder(s)))
        }

        private fun text(c: Char) {
            (nodes.lastOrNull() as? Text)?.text?.append(c) ?: nodes.add(Text(StringBuilder().append(c)))
        }

        /**
         * Only ASCII punctuation escapes, and it becomes text, so `\*` never forms emphasis. A
         * backslash before anything else, or at the end, stays literal.
         */
        private fun escape(i: Int): Int {
            val next = src.getOrNull(i + 1)
            return if (next != null && next in PUNCTUATION) {
                text(next)
                i + 2
            } else {
                text('\\')
                i + 1
            }
        }

        private fun run(
            i: Int,
            c: Char,
        ): Int {
            var j = i
            while (j < src.length && src[j] == c) j++
            return j - i
        }

        private fun code(i: Int): Int {
            val n = run(i, '`')
            var j = i + n
            while (j < src.length) {
                if (src[j] == '`') {
                    // A run of another length is skipped whole. Example: "`a``b`" gives the code
                    // "a``b".
                    val m = run(j, '`')
                    if (m == n) {
                        // Example: "`` `x` ``" gives "`x`". All-space content is kept as is.
                        nodes += Code(src.substring(i + n, j).let { if (it.length >= 2 && it.first() == ' ' && it.last() == ' ' && !it.isBlank()) it.substring(1, it.length - 1) else it })
                        return j + m
                    }
                    j += m
                } else {
                    j++
                }
            }
            // abierto: el contenido ya fluye como código aunque falte el cierre.
            return if (open) {
                nodes += Code(src.substring(i + n))
                src.length
            } else {
                text("`".repeat(n))
                i + n
            }
        }

        private fun delim(i: Int): Int {
            val c = src[i]
            val n = run(i, c)
            val before = src.getOrNull(i - 1)
            val after = src.getOrNull(i + n)
            // definiciones de flanco de CommonMark; sin flanco, literal.
            val spaceBefore = before == null || before.isWhitespace()
            val spaceAfter = after == null || after.isWhitespace()
            // Punctuation here is any character that is neither whitespace nor a letter or digit,
            // including non-ASCII symbols.
            val punctBefore = before != null && !before.isWhitespace() && !before.isLetterOrDigit()
            val punctAfter = after != null && !after.isWhitespace() && !after.isLetterOrDigit()
            val left = !spaceAfter && (!punctAfter || spaceBefore || punctBefore)
            val right = !spaceBefore && (!punctBefore || spaceAfter || punctAfter)
            // For `_`, a run with letters on both sides neither opens nor closes, so
            // `snake_case_name` stays literal. `~` counts only as a run of exactly two.
            val (canOpen, canClose) =
                when (c) {
                    '_' -> (left && (!right || punctBefore)) to (right && (!left || punctAfter))
                    '~' -> (left && n == 2) to (right && n == 2)
                    else -> left to right
                }
            if (!canOpen && !canClose) {
                text(c.toString().repeat(n))
            } else {
                nodes += Delim(c, n, canOpen, canClose)
            }
            return i + n
        }

        /** `[label](url "t")` o `![alt](url)` (nivel por corchetes + escapes/code). */
        private fun target(i: Int): Target? {
            var depth = 0
            var closeIdx = -1
            var j = i
            scan@ while (j < src.length) {
                when (src[j]) {
                    '\\' -> j++
                    '`' -> {
                        val n = run(j, '`')
                        // A code span in the label is skipped, so a `]` inside backticks does not
                        // close the label.
                        src.indexOf("`".repeat(n), j + n).let { j = if (it > 0) it + n - 1 else j + n - 1 }
                    }
                    '[' -> depth++
                    ']' -> if (--depth == 0) {
                        closeIdx = j
                        break@scan
                    }
                }
                j++
            }
            // Only inline links are read. Otherwise only the `[` is consumed and the label is
            // scanned again as text.
            if (closeIdx < 0 || src.getOrNull(closeIdx + 1) != '(') return null
            val label = src.substring(i + 1, closeIdx)
            var k = closeIdx + 2
            while (k < src.length && src[k] == ' ') k++
            // destino: si arranca con `<` va hasta su `>`; si no, hasta el primer whitespace con
            // balance de paréntesis. Título: termina en su comilla.
            val url = StringBuilder()
            if (src.getOrNull(k) == '<') {
                k++
                while (k < src.length && src[k] != '>' && src[k] != '\n') url.append(src[k++])
                // While streaming, an unterminated destination consumes the rest of the text and
                // shows the label without a link.
                if (src.getOrNull(k) != '>') return if (open) Target(label, null, src.length) else null
                k++
            } else {
                // Balanced parentheses stay in the URL. Example: "(a_(b))" yields "a_(b)".
                var parens = 0
                while (k < src.length && !src[k].isWhitespace()) {
                    when (src[k]) {
                        '(' -> parens++
                        ')' ->
                            if (parens == 0) {
                                break
                            } else {
                                parens--
                            }
                    }
                    url.append(src[k++])
                }
            }
            while (k < src.length && src[k] == ' ') k++
            if (src.getOrNull(k).let { it == '"' || it == '\'' }) {
                // The title is only skipped, and its text is not kept.
                val end = src.indexOf(src[k], k + 1).takeIf { it >= 0 }
                if (end == null) return if (open) Target(label, null, src.length) else null
                k = end + 1
                while (k < src.length && src[k] == ' ') k++
            }
            return if (src.getOrNull(k) == ')') {
                Target(label, url.toString(), k + 1)
            } else if (open && k >= src.length) {
                Target(label, null, src.length)
            } else {
                null
            }
        }

        private fun link(i: Int): Int {
            val target =
                target(i) ?: run {
                    text('[')
                    return i + 1
                }
            // el label se procesa como hijos del enlace (con código, negrita, etc.).
            val children = InlineParser(target.label, false).nodes()
            // With no URL, or one that Links.allowed rejects, the label remains as a plain group.
            nodes += target.url?.takeIf { Links.allowed(it) }?.let { Styled(SpanKind.LINK, children, it) } ?: Group(children)
            return target.end
        }

        /** `![alt](url)` se vuelve su alt + enlace, nunca una imagen. */
        private fun image(i: Int): Int {
            if (src.getOrNull(i + 1) != '[') {
                text('!')
                return i + 1
            }
            val target =
                target(i + 1) ?: run {
                    text('!')
                    return i + 1
                }
            // el alt queda como texto y el destino, si hay, detrás como enlace (o texto si no se permite).
            nodes += Group(InlineParser(target.label, false).nodes())
            target.url?.takeIf { it.isNotEmpty() }?.let {
                text(' ')
                if (Links.allowed(it)) nodes += Styled(SpanKind.LINK, listOf(Text(StringBuilder(it))), it) else text(it)
            }
            return target.end
        }

        /** `<url>` → enlace al destino mismo. */
        private fun autolink(i: Int): Int {
            val match =
                AUTOLINK.matchAt(src, i) ?: run {
                    text('<')
                    return i + 1
                }
            val url = match.groupValues[1]
            nodes += Styled(SpanKind.LINK, listOf(Text(StringBuilder(url))), url)
            return match.range.last + 1
        }

        /** URL suelta → enlace con la URL como texto. */
        private fun bare(i: Int): Int {
            // extensión GFM: solo al inicio, tras espacio o tras `(`.
            val candidate = (i == 0 || src[i - 1].isWhitespace() || src[i - 1] == '(') && src.startsWith("http", i)
            val match = if (candidate) BARE.matchAt(src, i) else null
            if (match == null) {
                text(src[i])
                return i + 1
            }
            // la puntuación que cierra la frase no es parte del destino.
            var url = match.value
            while (url.isNotEmpty()) {
                val last = url.last()
                when {
                    last in TRAILING -> url = url.dropLast(1)
                    last == ')' && url.count { it == '(' } < url.count { it == ')' } -> url = url.dropLast(1)
                    else -> break
                }
            }
            nodes += Styled(SpanKind.LINK, listOf(Text(StringBuilder(url))), url)
            // Advances by the trimmed length, so the dropped punctuation is scanned again as text.
            return i + url.length
        }

        /** Empareja cada cerrador con el abridor compatible más cercano a su izquierda, como CommonMark. */
        private fun emphasis(list: MutableList<Node>) {
            var c = 0
            while (c < list.size) {
                val closer = list[c] as? Delim
                if (closer == null || !closer.canClose || closer.count == 0) {
                    c++
                    continue
                }
                // The nearest compatible opener wins. Unmatched delimiters in between move into
                // the span and later print literally.
                val o = (c - 1 downTo 0).firstOrNull { (list[it] as? Delim)?.let { d -> d.char == closer.char && d.canOpen && d.count > 0 && matches(d, closer) } == true }
                if (o == null) {
                    c++
                    continue
                }
                val opener = list[o] as Delim
                // `~~` consume dos; `*`/`_` consumen dos solo si ambos lados tienen al menos dos.
                val use = if (closer.char != '~' && (opener.count < 2 || closer.count < 2)) 1 else 2
                // `*` and `_` take one from each side unless both have two. Example: `**a*`
                // renders italic `a`, and the opener's leftover `*` prints literally.
                val kind = if (closer.char == '~') SpanKind.STRIKE else if (use == 2) SpanKind.BOLD else SpanKind.ITALIC
                val inner = list.subList(o + 1, c).toList()
                repeat(c - o - 1) { list.removeAt(o + 1) }
                list.add(o + 1, Styled(kind, inner))
                opener.count -= use
                closer.count -= use
                // After the rewrite the opener is at o, the new span at o+1 and the closer at o+2.
                // Each removal below shifts the closer left. A closer with count left stays at c
                // and is tried again against earlier openers. Example: `***a***` first yields bold
                // (3-2 leaves 1 each), and the revisit wraps it in italic.
                c = o + 2
                if (opener.count == 0) {
                    list.removeAt(o)
                    c--
                }
                if (closer.count == 0) list.removeAt(c)
            }
        }

        /** Regla de los múltiplos de tres de CommonMark; `~~` solo empareja con igual longitud. */
        private fun matches(
            opener: Delim,
            closer: Delim,
        ): Boolean {
            // `~` delimiters always have count 2, so any two `~~` pair.
            if (closer.char == '~') return opener.count == closer.count
            val both = opener.canClose || closer.canOpen
            // If either run can both open and close, lengths that add to a multiple of three
            // cannot pair, unless both are multiples of three. Example: opener 1 with closer 2
            // sums to 3 and does not pair.
            return !both || (opener.count + closer.count) % 3 != 0 || opener.count % 3 == 0 && closer.count % 3 == 0
        }

        /** En streaming cierra los delimitadores abiertos: `**negrita en curso` ya sale en negrita. */
        private fun close() {
            while (true) {
                // Innermost first: the last live opener wraps everything after it, then the loop
                // repeats. Counts of three or more become italic around bold.
                val o = nodes.indexOfLast { it is Delim && it.canOpen && it.count > 0 }
                if (o < 0) return
                val opener = nodes[o] as Delim
                val inner = nodes.subList(o + 1, nodes.size).toList()
                val wrapped =
                    if (opener.char == '~') {
                        listOf(Styled(SpanKind.STRIKE, inner))
                    } else {
                        when (opener.count) {
                            1 -> listOf(Styled(SpanKind.ITALIC, inner))
                            2 -> listOf(Styled(SpanKind.BOLD, inner))
                            else -> listOf(Styled(SpanKind.ITALIC, listOf(Styled(SpanKind.BOLD, inner))))
                        }
                    }
                while (nodes.size > o) nodes.removeAt(nodes.lastIndex)
                nodes += wrapped
            }
        }

        /**
         * Spans are added after their children, so an inner span comes before its outer one.
         */
        private fun flatten(list: List<Node>): Inline {
            val out = StringBuilder()
            val spans = ArrayList<Span>()
            val seqs = ArrayList<Int>()

            // vuelca los nodos en out, con un span por cada estilo.
            fun walk(items: List<Node>) {
                for (node in items) {
                    when (node) {
                        is Text ->
                            out.append(node.text.toString().let { if ('[' in it) it.cite(seqs) else it })

                        is Code -> {
                            val start = out.length
                            out.append(node.text)
                            spans += Span(SpanKind.CODE, start, out.length)
                        }

                        is Delim -> out.append(node.char.toString().repeat(node.count))

                        is Styled -> {
                            val start = out.length
                            walk(node.children)
                            spans += Span(node.kind, start, out.length, node.url)
                        }

                        is Group -> walk(node.children)
                    }
                }
            }
            walk(list)
            // recorta los bordes en blanco y desplaza los spans en consecuencia.
            val lead = out.indexOfFirst { !it.isWhitespace() }.let { if (it < 0) out.length else it }
            val end = out.indexOfLast { !it.isWhitespace() } + 1
            val text = if (end > lead) out.substring(lead, end) else ""
            // Citation numbers appear once each, in first-seen order.
            return Inline(
                text,
                spans.map { Span(it.kind, (it.start - lead).coerceIn(0, text.length), (it.end - lead).coerceIn(0, text.length), it.url) }.filter { it.end > it.start },
                seqs.distinct(),
            )
        }

        /** Quita las referencias `[#n]` cerradas (con el espacio previo) y junta sus números en [seqs]. */
        private fun String.cite(seqs: MutableList<Int>): String {
            val out = StringBuilder()
            var updated = 0
            var end = 0
            var bracket = indexOf('[')
            while (bracket >= 0) {
                Citations.groupAt(this, bracket)
                    ?.let {
                        var start = it.range.first
                        // Never steps back past updated, so text already copied is not trimmed
                        // again.
                        while (start > updated && (this[start - 1] == ' ' || this[start - 1] == '\t')) start--
                        out.appendRange(this, updated, start)
                        Citations.numbers(it.value, seqs)
                        updated = it.range.last + 1
                        end = it.range.last + 1
                    }
                // After a removed group the search resumes past its end.
                bracket = indexOf('[', maxOf(bracket + 1, end))
            }
            out.appendRange(this, updated, length)
            return out.toString()
        }
    }
}
