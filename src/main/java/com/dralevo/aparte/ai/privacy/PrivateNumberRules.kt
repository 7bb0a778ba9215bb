package com.dralevo.aparte.ai.privacy

import com.dralevo.aparte.core.common.TextFold

/**
 * Regex-based detection of numbers and tickers worth masking.
 *
 * High precision over recall: dates, times, cited years, links, citations,
 * list markers and formulas are excluded, while currency-marked values are
 * always caught.
 */
internal object PrivateNumberRules {

    // A number, optionally with a currency mark, a magnitude (k, mil, mi, bi)
    // and a unit or percent sign.
    private val NUMBER = Regex(
        """(?<![\p{L}\d_.,\[])(R\$|US\$|U\$|\$|€|£)?\s?([-−]?\d(?:[\d.,]*\d)?)(\s?(?:k|mil|mi|bi)(?![\p{L}\d]))?(?:\s?(%|reais|real|dólares|dolares|USD|BRL|EUR))?(?![\p{L}\d_])""",
        RegexOption.IGNORE_CASE,
    )

    // Tokens that carry digits / separators but are never tokenisable.
    private val PLACEHOLDER = Regex("""\[[A-Z_]+_\d+]""")              // [CPF_1], [PROVIDER_KEY_1], ...
    private val CITATION = Regex("""\[\s*#[\d\s,;#]*]""")              // [#1], [#1, #2]
    private val URL = Regex("""(?i)(?:https?://|www\.)\S+""")          // links
    private val DATE = Regex(
        """(?<!\d)\d{1,4}/+\d{1,2}(?:/+\d{2,4})?(?!\d)"""              // 03/2024, 2024/03, 03/05/2024
            + """|(?<!\d)\d{4}-\d{1,2}-\d{1,2}(?!\d)""" // ISO 2024-03-01
            + """|(?<!\d)\d{1,2}-\d{1,2}-\d{4}(?!\d)""",               // 01-03-2024
    )
    private val TIME = Regex(
        """(?<!\d)\d{1,2}:\d{2}(?::\d{2})?(?!\d)"""                    // 10:30, 10:30:00
            + """|(?<!\d)\d{1,2}h\d{0,2}(?![\p{L}\d])""",              // 10h, 10h30
    )
    /**
     * A digit run counts as a list marker only when it starts a line and is followed by a space or
     * tab.
     */
    private val LIST = Regex("""(?m)^[ \t]*\d{1,3}[.)](?=[ \t])""")    // "1." "2)" at line start
    // Inline formulas (`{=B2-B3-B4}`) are left as written.
    private val INLINE_FORMULA = Regex("""\{=[^}\n]*}""")

    private val YEAR = Regex("""^(19|20)\d{2}$""")

    /** Opening or closing line of a fenced code block. */
    private val FENCE = Regex("""^\s{0,3}(```|~~~)""")

    // ── B3 ──────────────────────────────────────────────────────────────────

    /** B3 codes: four letters, a one- or two-digit series and an optional `F`
     *  for the fractional market. */
    private val B3 = Regex("""(?<![\p{L}\d])[A-Z]{4}\d{1,2}F?(?![\p{L}\d])""")
    /**
     * Matches an uppercase token of up to six characters with an optional class suffix, such as
     * `BRK.B`.
     */
    private val TOKEN = Regex("""(?<![\p{L}\d])[A-Z][A-Z0-9]{0,5}(?:\.[A-Z])?(?![\p{L}\d])""")

    /** Country codes and prepositions that read as tickers after an investment keyword. */
    private val SKIP = setOf(
        "USA", "EUA", "US", "BR", "DE", "DO", "DA", "NA", "NO", "EM", "DOS", "DAS",
    )

    /** Column headers whose cells carry money amounts (PT + EN). */
    private val MONEY_COLUMNS = setOf(
        "valor", "preco", "corretagem", "total", "custo", "taxa", "taxas", "saldo", "montante",
        "aporte", "aportes", "resgate", "price", "amount", "fee", "fees", "value", "cost",
        "balance", "dividendos", "dividends", "rendimento", "lucro", "prejuizo",
    )
    private val QUANTITY_COLUMNS = setOf(
        "quantidade", "qtd", "qtde", "cotas", "acoes", "unidades", "quantity", "qty", "shares",
        "units",
    )
    private val ASSET_COLUMNS =
        setOf("ativo", "ativos", "ticker", "codigo", "papel", "asset", "symbol", "simbolo")

    /** Month names and cited-year qualifiers: a bare 19xx/20xx right after one
     *  is a date, not money. */
    private val YEAR_WORDS = setOf(
        "janeiro", "fevereiro", "marco", "abril", "maio", "junho", "julho", "agosto",
        "setembro", "outubro", "novembro", "dezembro", "jan", "fev", "mar", "abr", "mai",
        "jun", "jul", "ago", "set", "out", "nov", "dez", "january", "february", "march",
        "april", "may", "june", "july", "august", "september", "october", "november",
        "december", "feb", "apr", "aug", "sep", "oct", "dec", "de", "em", "ano", "year",
        "in", "of", "desde", "since", "ate", "until", "fy", "ir",
    )
    private val QUANTITY_WORDS = setOf("acoes", "acao", "cotas", "cota", "unidades", "shares", "units")
    private val KEYWORD = Regex(
        """(?i)(?<![\p{L}])(etfs?|fiis?|ações|ação|acoes|acao|bdrs?|stocks?|fundos?|ticker)(?![\p{L}])""",
    )

    private data class Cell(val start: Int, val end: Int, val header: String)

    fun scan(text: String): List<Finding> {
        if (text.isEmpty()) return emptyList()
        val protectedRanges = protectedRanges(text)
        val cells = cells(text)
        val assets = assets(text, cells, protectedRanges)
        val assetRanges = assets.map { it.start until it.end }

        val numbers = NUMBER.findAll(text).mapNotNull { match ->
            val core = match.groupValues[2]
            val magnitude = match.groups[3]?.value
            // The span starts at the number itself: the currency symbol and any
            // blank after it stay outside the mask.
            var offset = match.groupValues[1].length
            // Skipping the blank keeps the mask on the digits. For `R$ 1.500 mil`, the offset is
            // 3, and the span covers `1.500 mil`, the magnitude with its leading blank included.
            while (offset < match.value.length && match.value[offset].isWhitespace()) offset++
            val start = match.range.first + offset
            // The unit or percent sign after the number stays outside the span; only digits and
            // magnitude are masked.
            val end = start + core.length + (magnitude?.length ?: 0)
            if (protectedRanges.any { start in it }) return@mapNotNull null
            if (assetRanges.any { start in it }) return@mapNotNull null // the ticker owns that digit run
            // A currency mark or a currency word makes the value money, but a percent sign alone
            // does not.
            val symbolBound = match.groups[1] != null || match.groups[4]?.value.let { it != null && it != "%" }
            // A bare year in prose is almost always a date (`em 2023`).
            // Currency-marked values and magnitudes stay regardless.
            val yearLike = !symbolBound && magnitude == null && YEAR.matches(core)
            // The year check runs only on an unmarked, magnitude-free 1900–2099 value, so `R$
            // 2023` and `2023 mil` are never dropped.
            if (yearLike && year(text, start)) return@mapNotNull null
            // The whole span must fit inside one cell; otherwise the number is classified as
            // prose.
            val cell = cells.firstOrNull { start >= it.start && end <= it.end }
            val where = kind(symbolBound, cell, text, end, assets)
            Finding(start, end, where, text.substring(start, end))
        }
        return (assets + numbers).sortedBy { it.start }
    }

    /** Currency marks, markdown table columns and the word after the number
     *  decide its kind. */
    private fun kind(symbolBound: Boolean, cell: Cell?, text: String, end: Int, assets: List<Finding>): PrivateKind {
        if (symbolBound) return PrivateKind.AMOUNT
        cell?.let {
            when {
                it.header in MONEY_COLUMNS -> return PrivateKind.AMOUNT
                // Headers with a suffix, like `valor (r$)`, still count as money. Money columns
                // are tested before quantity columns.
                MONEY_COLUMNS.any { money -> it.header.startsWith("$money ") } -> return PrivateKind.AMOUNT
                it.header in QUANTITY_COLUMNS -> return PrivateKind.QUANTITY
            }
        }
        // Skip spaces, then read the word right after the number.
        var next = end
        // Only plain spaces are skipped, so a word on the next line never qualifies the number.
        while (next < text.length && text[next] == ' ') next++
        val afterNumber = text.substring(next, minOf(text.length, next + 24)).takeWhile { it.isLetterOrDigit() }
        if (TextFold.fold(afterNumber) in QUANTITY_WORDS) return PrivateKind.QUANTITY
        // A number directly before a reported ticker counts as the quantity of that asset.
        if (assets.any { it.start == next }) return PrivateKind.QUANTITY // a `100 PETR4` pair
        return PrivateKind.NUMBER
    }

    /** Whether a bare year is a cited year: it sits in a markdown heading, or a
     *  month name or year qualifier comes right before it. */
    private fun year(text: String, start: Int): Boolean {
        // When start is 0, lastIndexOf returns -1, which gives lineStart 0.
        val lineStart = text.lastIndexOf('\n', start - 1) + 1
        if (text.substring(lineStart, start).trimStart().startsWith("#")) return true
        // The lookback stays on the same line and takes at most 16 characters. Trailing separators
        // are trimmed so `jan/2023` and `março, 2023` still expose the month.
        val back = TextFold.fold(text.substring(maxOf(lineStart, start - 16), start))
            .trimEnd(' ', ',', '/', '-', '.')
        val word = back.takeLastWhile { it.isLetter() }
        return word in YEAR_WORDS
    }

    private fun protectedRanges(text: String): List<IntRange> {
        val out = ArrayList<IntRange>()
        listOf(PLACEHOLDER, CITATION, URL, DATE, TIME, LIST, INLINE_FORMULA).forEach { rule ->
            rule.findAll(text).forEach { out += it.range }
        }
        // Formula cells (`=SUM(B2:B9)`) are the user's own finance, not a quantity.
        var offset = 0
        // Offsets are absolute positions in the text; the +1 restores the `\n` that split removed.
        text.split('\n').forEach { line ->
            val trimmed = line.trim()
            if (trimmed.startsWith("|")) {
                // Cells are counted from just after the first pipe, so leading indentation is
                // skipped.
                var at = offset + line.indexOf('|') + 1
                line.substring(line.indexOf('|') + 1).split('|').forEach { cell ->
                    if (cell.trim().startsWith("=")) out += at until at + cell.length
                    at += cell.length + 1
                }
            }
            offset += line.length + 1
        }
        return out
    }

    /**
     * Markdown table cells under their header. A row followed by a `|---|` line
     * is the header; cells inherit its normalised names. Non-table text yields
     * no cells, so prose keeps the neutral default.
     */
    private fun cells(text: String): List<Cell> {
        val out = ArrayList<Cell>()
        val lines = text.split('\n')
        var offset = 0
        var header: List<String>? = null
        var fenced = false
        lines.forEachIndexed { index, line ->
            // A table inside a code fence is never a ledger.
            if (line.contains(FENCE)) fenced = !fenced
            val trimmed = line.trim()
            if (fenced || !trimmed.startsWith("|")) {
                header = null
            } else {
                val next = lines.getOrNull(index + 1)?.trim()
                // Separators are a shape check (`---`, `:--:` …).
                val isSeparator = trimmed.trim('|').split('|').all { cell ->
                    cell.trim().matches(Regex("^:?-{2,}:?$"))
                }
                when {
                    // A header is taken only while none is active and the next line is a
                    // separator. Rows after it reuse that header until a non-table line resets it.
                    header == null && next != null && next.startsWith("|") &&
                        next.trim('|').split('|').all { it.trim().matches(Regex("^:?-{2,}:?$")) } ->
                        header = trimmed.trim('|').split('|').map { cellName -> key(cellName) }
                    // Separator rows produce no cells.
                    isSeparator -> Unit
                    else -> {
                        // A table with no separator line has no header, so its rows produce no
                        // cells.
                        val names = header ?: emptyList()
                        var at = offset + line.indexOf('|') + 1
                        // Column indexes line up with the header because both skip the leading
                        // pipe. The segment after a trailing pipe has no name and is dropped.
                        line.substring(line.indexOf('|') + 1).split('|').forEachIndexed { col, cell ->
                            names.getOrNull(col)?.let { column ->
                                out += Cell(at, at + cell.length, column)
                            }
                            at += cell.length + 1
                        }
                    }
                }
            }
            offset += line.length + 1
        }
        return out
    }

    // ── Tickers ─────────────────────────────────────────────────────────────

    private fun assets(text: String, cells: List<Cell>, protectedRanges: List<IntRange>): List<Finding> {
        val symbols = linkedSetOf<String>()
        // Strong anchor: the exchange code needs no context.
        B3.findAll(text).forEach { symbols += it.value }
        // Asset-typed columns: the column name itself is the anchor.
        cells.filter { it.header in ASSET_COLUMNS }.forEach { cell ->
            TOKEN.findAll(text.substring(cell.start, cell.end))
                .forEach { if (!UsTickers.excluded(it.value)) symbols += it.value }
        }
        // Context anchor: the keyword arms the next token.
        KEYWORD.findAll(text).forEach { hit ->
            var cursor = hit.range.last + 1
            // At most three tokens are checked after a keyword. SKIP words move the cursor
            // forward, and any other outcome ends this keyword.
            repeat(3) {
                val next = TOKEN.find(text, cursor) ?: return@repeat
                // Anything but spaces, dashes or colons between keyword and
                // token kills the anchor: `fundos. USD deposito` is not a ticker.
                if (text.substring(cursor, next.range.first).all { ch -> ch == ' ' || ch == '-' || ch == ':' }) {
                    if (next.value !in SKIP) {
                        if (!UsTickers.excluded(next.value)) symbols += next.value
                    } else {
                        cursor = next.range.last + 1
                        return@repeat
                    }
                }
                // Reached after a ticker is accepted or the gap check fails, so one keyword arms
                // at most one symbol.
                return@forEach
            }
        }
        // Known US tickers count wherever they appear.
        TOKEN.findAll(text).forEach { if (it.value in UsTickers.codes) symbols += it.value }
        if (symbols.isEmpty()) return emptyList()
        // Every occurrence of a collected symbol is reported, not only the anchored one, unless it
        // starts inside a protected range.
        return (TOKEN.findAll(text) + B3.findAll(text)).distinctBy { it.range }.filter {
            it.value in symbols && protectedRanges.none { range -> it.range.first in range }
        }.map { Finding(it.range.first, it.range.last + 1, PrivateKind.ASSET, it.value) }.toList()
    }

    /**
     * Emphasis marks are removed and runs of whitespace become a single space, so `**Valor
     * total**` and `Valor total` give the same key.
     */
    private fun key(header: String): String =
        TextFold.fold(header.replace(Regex("[*_`]"), "").trim()).replace(Regex("\\s+"), " ")
}
