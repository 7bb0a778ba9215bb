package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Posiciona o popup abaixo da âncora, com [gap] de folga. Se não couber
 * abaixo e couber acima, vira para cima.
 *
 * [end] alinha a borda direita do popup à da âncora.
 */
class BelowAnchor(
    private val gap: Int = 0,
    private val end: Boolean = false,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val idealX = if (end) anchorBounds.right - popupContentSize.width else anchorBounds.left
        // The popup is clamped inside the window. When it is wider than the window, the upper
        // bound becomes 0 and it pins to the left edge.
        val x = idealX.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width))
        val fitsBelow = anchorBounds.bottom + gap + popupContentSize.height <= windowSize.height
        val fitsAbove = anchorBounds.top - gap >= popupContentSize.height
        // Below is the default. It flips only when below overflows and above fits. If neither fits
        // it stays below: anchor bottom 500, gap 4, popup 300, window 700 gives y 504.
        val y =
            if (!fitsBelow && fitsAbove) {
                anchorBounds.top - gap - popupContentSize.height
            } else {
                anchorBounds.bottom + gap
            }
        return IntOffset(x, y)
    }
}
