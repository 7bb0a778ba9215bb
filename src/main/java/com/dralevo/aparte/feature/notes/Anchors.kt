package com.dralevo.aparte.feature.notes

import androidx.compose.ui.layout.LayoutCoordinates

/** Coordenadas medidas da caixa e da coluna, e o fundo de cada item pelo índice. */
internal class Anchors {
    var box: LayoutCoordinates? = null
    var column: LayoutCoordinates? = null
    /**
     * Keyed by item index; an index without an entry has no recorded bottom.
     */
    val bottoms = mutableMapOf<Int, Int>()
}
