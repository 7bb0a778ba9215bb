package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Code / transcript surface: background fill and syntax colors for light and
 * dark appearance.
 */
@Immutable
data class MacCode(
    val background: Color,
    val keyword: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
    val key: Color,
) {
    companion object {
        val light = MacCode(
            background = Color(0x0B000000),
            keyword = Color(0xFF9B2393),
            string = Color(0xFFC41A16),
            comment = Color(0xFF5D6C79),
            number = Color(0xFF1C00CF),
            key = Color(0xFF0B4F79),
        )

        val dark = MacCode(
            background = Color(0x12FFFFFF),
            keyword = Color(0xFFFC5FA3),
            string = Color(0xFFFC6A5D),
            comment = Color(0xFF7F8C98),
            number = Color(0xFFD0BF69),
            key = Color(0xFF5DD8FF),
        )

        /**
         * The palette for the effective appearance. Increase Contrast lifts the
         * code background and swaps the comment color for the secondary label.
         */
        fun of(dark: Boolean, palette: MacPalette, contrast: MacContrast): MacCode {
            val base = if (dark) MacCode.dark else MacCode.light
            // White on dark and black on light, so the fill lightens or darkens what lies behind
            // it.
            val tint = if (dark) Color.White else Color.Black
            // Only background and comment change. Background alpha is always recomputed: dark 0.07
            // becomes 0.14 under increased contrast, light 0.045 becomes 0.09.
            return base.copy(
                background = tint.copy(alpha = contrast.fillAlpha(if (dark) 0.07f else 0.045f)),
                comment = if (contrast.increased) palette.secondaryLabel else base.comment,
            )
        }
    }
}
