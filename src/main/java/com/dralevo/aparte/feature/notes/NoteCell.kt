/*
 * Immutable table cell holding text, bold and italic flags, an alignment defaulting to START, and
 * optional formula and problem strings.
 */
package com.dralevo.aparte.feature.notes

data class NoteCell(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val align: CellAlign = CellAlign.START,
    val formula: String? = null,
    val problem: String? = null,
)
