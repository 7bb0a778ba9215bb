package com.dralevo.aparte.core.formula

/** One body row: the line it sits on and its cells. */
data class SheetRow(
    val line: Int,
    val cells: List<String>,
)
