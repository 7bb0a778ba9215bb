package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable

/**
 * A snapshot of the OS appearance: dark mode, the color palette and the
 * accessibility settings, kept together as one object.
 */
@Immutable
data class SystemLook(val dark: Boolean, val palette: MacPalette, val accessibility: MacAccessibility = MacAccessibility()) {
    companion object {
        /**
         * Bit 0 of flags is dark mode, and the whole flags word also goes to MacAccessibility.
         * Null when the colors do not form a palette.
         */
        fun of(flags: Int, colors: IntArray): SystemLook? =
            MacPalette.fromArgb(colors)?.let { palette ->
                SystemLook(
                    dark = flags and 1 != 0,
                    palette = palette,
                    accessibility = MacAccessibility.fromFlags(flags),
                )
            }
    }
}
