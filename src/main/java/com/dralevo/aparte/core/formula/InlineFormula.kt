package com.dralevo.aparte.core.formula

/** An inline formula in body prose: `{= source }`. [start]/[end] are offsets within [line]. */
data class InlineFormula(
    val line: Int,
    val start: Int,
    val end: Int,
    val source: String,
    val table: Int?,
)
