package com.dralevo.aparte.core.formula

/**
 * Parses a number as written in report text: surrounding markup, signs,
 * accounting parentheses, currency prefixes and suffixes, percentages, and
 * either grouping convention.
 */
object NumberText {
    private val PREFIX = Regex("^(R\\$|US\\$|U\\$|\\$|€|£|USD|BRL|EUR|GBP)\\s*", RegexOption.IGNORE_CASE)
    private val SUFFIX = Regex("\\s*(USD|BRL|EUR|GBP|R\\$|€|reais|real|dólares|dolares|dólar|dolar)$", RegexOption.IGNORE_CASE)
    private val BODY = Regex("^\\d[\\d.,\\u00A0\\u202F]*$")
    private val MARKUP = Regex("^[*_`]+|[*_`]+$")
    private const val MINUS = "-−–"

    /** Strips surrounding whitespace and Markdown emphasis characters (`*`, `_`, `` ` ``). */
    fun clean(text: String): String {
        var s = text.trim()
        var next = MARKUP.replace(s, "").trim()
        // Repeats because trimming can expose another run of markup, as in `* _5_ *`.
        while (next != s) { s = next; next = MARKUP.replace(s, "").trim() }
        return s
    }

    data class Parsed(val value: Decimal, val currency: Currency?, val percent: Boolean)

    fun parse(text: String, style: NumberStyle): Parsed? {
        var s = clean(text)
        if (s.isEmpty()) return null
        var negative = false
        /**
         * Requiring more than two characters keeps `()` from being stripped to an empty body.
         */
        if (s.length > 2 && s.startsWith("(") && s.endsWith(")")) {
            negative = true
            s = s.substring(1, s.length - 1).trim()  // accounting notation: parentheses mean negative
        }
        if (s.isNotEmpty() && s[0] in MINUS) { negative = !negative; s = s.substring(1).trim() }
        else if (s.startsWith("+")) s = s.substring(1).trim()
        var currency: Currency? = null
        PREFIX.find(s)?.let {
            currency = Currency(it.groupValues[1].uppercase())
            s = s.substring(it.range.last + 1)
        }
        /**
         * The sign is checked again after the prefix so that both `-R$ 5` and `R$ -5` are
         * negative. A sign inside parentheses flips back, so `(-5)` is positive.
         */
        if (s.isNotEmpty() && s[0] in MINUS) { negative = !negative; s = s.substring(1).trim() }
        else if (s.startsWith("+")) s = s.substring(1).trim()
        var percent = false
        if (s.endsWith("%")) { percent = true; s = s.dropLast(1).trim() }
        /**
         * A suffix is read only when no prefix named a currency. Otherwise the suffix stays in the
         * body and fails the body check.
         */
        if (currency == null) SUFFIX.find(s)?.let {
            currency = Currency(Currency.shown(it.groupValues[1]))
            s = s.substring(0, it.range.first)
        }
        s = s.trim()
        /**
         * A trailing mark such as `1.234,` is rejected.
         */
        if (!BODY.matches(s) || !s.last().isDigit()) return null
        val plain = normalize(s.replace("\u00A0", "").replace("\u202F", ""), style) ?: return null
        var value = Decimal.parse(plain) ?: return null
        /**
         * For example, `12,5%` under COMMA gives 0.125.
         */
        if (percent) value /= Decimal.HUNDRED
        if (negative) value = -value
        return Parsed(value, currency, percent)
    }

    // Rewrites the digits to dot-decimal form without grouping; null when the
    // marks cannot be read consistently.
    private fun normalize(s: String, style: NumberStyle): String? {
        val commas = s.count { it == ',' }
        val dots = s.count { it == '.' }
        if (commas == 0 && dots == 0) return s
        if (commas > 0 && dots > 0) {
            // Whichever mark appears last is the decimal, whatever the style. `1.234,5` and
            // `1,234.5` both give 1234.5.
            val decimal = if (s.lastIndexOf(',') > s.lastIndexOf('.')) ',' else '.'
            val group = if (decimal == ',') '.' else ','
            return if (s.count { it == decimal } > 1) null else grouped(s, group, decimal)
        }
        val mark = if (commas > 0) ',' else '.'
        // A repeated mark is always grouping.
        val repeated = maxOf(commas, dots) > 1
        if (repeated) return grouped(s, mark, null)
        // A single mark that is not the style's decimal and is followed by exactly
        // three digits is a group separator (`1.500` in a comma report); otherwise
        // it is the decimal mark.
        val trailing = s.length - s.indexOf(mark) - 1 == 3
        return if (mark != style.decimal && trailing) s.replace(mark.toString(), "")
        else s.replace(mark, '.')
    }

    // Accepts only well-formed grouping: a leading group of one to three digits
    // followed by groups of exactly three; otherwise null.
    private fun grouped(s: String, group: Char, decimal: Char?): String? {
        val int = if (decimal == null) s else s.substringBefore(decimal)
        val parts = int.split(group)
        // `1.234.56` fails here because its last group has two digits, and `1234,567` fails
        // because its leading group has four.
        if (parts.drop(1).any { it.length != 3 } || parts.first().isEmpty() || parts.first().length > 3) return null
        val frac = if (decimal == null) "" else "." + s.substringAfter(decimal)
        return parts.joinToString("") + frac
    }
}
