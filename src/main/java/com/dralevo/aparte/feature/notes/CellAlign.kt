package com.dralevo.aparte.feature.notes

/** Alinhamento de uma célula. */
enum class CellAlign { START, CENTER, END }
