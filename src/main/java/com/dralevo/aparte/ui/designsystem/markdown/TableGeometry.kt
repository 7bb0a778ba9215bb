package com.dralevo.aparte.ui.designsystem.markdown

/**
 * Geometry of a rendered table: its [width] and a list of per-row values in [rows].
 */
internal data class TableGeometry(val width: Int = 0, val rows: List<Int> = emptyList())
