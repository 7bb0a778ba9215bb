package com.dralevo.aparte.core.formula

/** A `(line, column)` cell position. */
data class CellRef(val line: Int, val column: Int)
