package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/**
 * Per-side panel insets for side-anchored material/toolbar chrome.
 */
@Immutable
data class PanelInsets(
    val start: Dp = 0.dp,
    val top: Dp = 0.dp,
    val end: Dp = 0.dp,
    val bottom: Dp = 0.dp,
) {
    /**
     * Absolute pixel rect inside a panel of [size].
     *
     * The end/bottom edges stay at least as large as their start/top edges.
     * That keeps tiny windows/panels from producing a negative rect.
     */
    fun frame(size: Size, density: Float): Rect {
        // Dp value times density gives pixels: 8.dp at density 2 is 16px.
        val left = start.value * density
        val top = top.value * density
        // Width 20px with 16px insets on each side gives right = 4, clamped to 16, so the rect is
        // zero wide rather than negative.
        val right = (size.width - end.value * density).coerceAtLeast(left)
        val bottom = (size.height - bottom.value * density).coerceAtLeast(top)
        return Rect(left = left, top = top, right = right, bottom = bottom)
    }

    /**
     * Zero insets on the unnamed side let that frame edge reach the panel's full width or height.
     */
    companion object {
        /** Standard gap kept around side panels. */
        val Gap: Dp = 8.dp

        /** Start-anchored panel: [Gap] on every side except the end. */
        val Start = PanelInsets(start = Gap, top = Gap, bottom = Gap)

        /** End-anchored panel: [Gap] on every side except the start. */
        val End = PanelInsets(top = Gap, end = Gap, bottom = Gap)
    }
}
