package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Contrast stance for the Increase Contrast setting: hairline width, border
 * color and fill alpha adjustments.
 */
@Immutable
data class MacContrast(
    val increased: Boolean,
    val hairline: Dp,
    /** Border color used when contrast is increased. */
    private val strongBorder: Color?,
) {
    /** Border color to use for the current contrast mode. */
    fun border(normal: Color): Color = strongBorder ?: normal

    /**
     * Under increased contrast, doubles the fill alpha up to [MAX_FILL], never
     * going below [normal].
     */
    fun fillAlpha(normal: Float): Float =
        if (increased) maxOf(normal, minOf(normal * 2f, MAX_FILL)) else normal

    /** Best legible text for a given fill when contrast is increased. */
    fun readableOn(
        background: Color,
        normal: Color = Color.White,
    ): Color = if (!increased) normal else bestText(background)

    companion object {
        /** Upper clamp for increased-contrast fills. */
        const val MAX_FILL = 0.5f
        /** Strong-border alpha for increased contrast. */
        const val BORDER_ALPHA = 0.55f

        // Normal mode has no strong border, so border() returns the caller's color; increased mode
        // also widens the hairline from 0.5 to 1 dp.
        fun of(palette: MacPalette, increase: Boolean): MacContrast = if (increase) {
            MacContrast(
                increased = true,
                hairline = 1.dp,
                strongBorder = palette.label.copy(alpha = BORDER_ALPHA),
            )
        } else {
            MacContrast(increased = false, hairline = 0.5.dp, strongBorder = null)
        }

        // WCAG relative-luminance contrast helpers, used to pick legible text on
        // a fill.
        fun ratio(a: Color, b: Color): Float {
            val la = maxOf(a.luminance(), b.luminance())
            val lb = minOf(a.luminance(), b.luminance())
            // Symmetric, from 1 for equal luminance up to 21 for white on black: (1 + 0.05) / (0 +
            // 0.05). The offset keeps the divisor above zero.
            return (la + 0.05f) / (lb + 0.05f)
        }

        fun bestText(background: Color): Color =
            if (ratio(Color.White, background) >= ratio(Color.Black, background)) {
                Color.White
            } else {
                Color.Black
            }
    }
}
