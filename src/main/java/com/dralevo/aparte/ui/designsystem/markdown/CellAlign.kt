package com.dralevo.aparte.ui.designsystem.markdown

/** A table column's alignment. */
enum class CellAlign { START, CENTER, END }
