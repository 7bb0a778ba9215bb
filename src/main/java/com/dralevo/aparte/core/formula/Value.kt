package com.dralevo.aparte.core.formula

/**
 * Runtime value model for formula evaluation.
 */
sealed interface Value {

    /**
     * Currency defaults to null, so a plain number carries no currency tag.
     */
    data class Num(val value: Decimal, val currency: Currency? = null) : Value
    data class Text(val text: String) : Value
    data class Bool(val value: Boolean) : Value
    data object Blank : Value
    data class Error(val error: FormulaError, val detail: String) : Value

    /**
     * A column slice of cells, optionally tagged with the table it came from.
     */
    data class Column(val cells: List<Value>, val table: Int?) : Value

}
