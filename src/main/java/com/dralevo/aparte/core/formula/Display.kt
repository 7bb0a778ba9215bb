package com.dralevo.aparte.core.formula

import com.dralevo.aparte.core.common.localized

/** String formatting for formula values. */
object Display {
    /**
     * Plain numbers show at most this many decimals and never fewer than zero.
     */
    private const val MAX_PLAIN = 6

    /**
     * Plain string for a [Value] — numbers as [style]/[MAX_PLAIN], currency values prefixed,
     * booleans localized, errors by [FormulaError.code].
     */
    fun text(value: Value, style: NumberStyle): String = when (value) {
        is Value.Num -> number(value, style)
        is Value.Text -> value.text
        is Value.Bool -> if (value.value) localized("VERDADEIRO", "TRUE") else localized("FALSO", "FALSE")
        is Value.Blank -> ""
        is Value.Error -> value.error.code
        is Value.Column -> FormulaError.VALUE.code
    }

    private fun number(value: Value.Num, style: NumberStyle): String {
        // Non-currency numbers get no digit grouping and between 0 and MAX_PLAIN decimals.
        val currency = value.currency ?: return value.value.format(style.decimal, null, 0, MAX_PLAIN)
        // Currency: fixed two decimals, symbol prefix ("$1.234,56", "R$ 1.234,56"). A
        // non-zero amount that would *format* to zero ('-0,00', '-$0.00') is shown
        // unsigned, the same way zero itself is.
        val amount = value.value.abs().format(style.decimal, style.group, 2, 2)
        // "$" touches the amount; any other symbol is separated by one space.
        val gap = if (currency.symbol == "$") "" else " "
        // For example, -0.004 formats to "0,00", which has no digit from 1 to 9, so no minus sign
        // is shown.
        val sign = if (value.value.negative && amount.any { it in '1'..'9' }) "-" else ""
        return "$sign${currency.symbol}$gap$amount"
    }
}
