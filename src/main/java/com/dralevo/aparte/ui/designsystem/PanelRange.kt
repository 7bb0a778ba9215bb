package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.Dp
import kotlin.ranges.coerceIn

/** The width bounds of a resizable panel. */
data class PanelRange(
    val min: Dp,
    val default: Dp,
    val max: Dp,
) {
    /** [width] held inside the band, with the upper bound also capped at [limit]. */
    fun clamp(width: Dp, limit: Dp = max): Dp =
        width.coerceIn(min, limit.coerceIn(min, max))
}
