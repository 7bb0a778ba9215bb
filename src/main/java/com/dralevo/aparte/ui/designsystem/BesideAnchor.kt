package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Posiciona o popup à direita da âncora, com [overlap] por cima da borda.
 *
 * Se não couber à direita e couber à esquerda, vira para trás; nos dois casos
 * respeita a altura da janela. Alinha-se ao topo da âncora.
 */
class BesideAnchor(
    private val overlap: Int = 0,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val right = anchorBounds.right + overlap
        // The right side is tried first, then the left. If neither fits, it stays right but is
        // shifted to end at the window edge, never below 0. For example, window 800, popup 300,
        // right 600 gives x 500.
        val x =
            when {
                right + popupContentSize.width <= windowSize.width -> right
                // The popup's right edge sits overlap pixels inside the anchor's left edge.
                anchorBounds.left - overlap >= popupContentSize.width -> anchorBounds.left - overlap - popupContentSize.width
                else -> right.coerceAtMost(maxOf(0, windowSize.width - popupContentSize.width))
            }
        // The top starts overlap above the anchor and is clamped so the popup stays within the
        // window height.
        val y =
            (anchorBounds.top - overlap)
                .coerceIn(0, maxOf(0, windowSize.height - popupContentSize.height))
        return IntOffset(x, y)
    }
}
