package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable

/**
 * Accessibility snapshot, decoded from a bitmask (see companion). Every flag
 * defaults to false, which yields the standard treatment.
 */
@Immutable
data class MacAccessibility(
    val reduceTransparency: Boolean = false,
    val reduceMotion: Boolean = false,
    val increaseContrast: Boolean = false,
    val differentiateWithoutColor: Boolean = false,
    val voiceOver: Boolean = false,
    val fullKeyboardAccess: Boolean = false,
) {
    companion object {
        /** Lowest bit of the mask; not decoded by [fromFlags]. */
        const val DARK = 1 shl 0
        const val REDUCE_TRANSPARENCY = 1 shl 1
        const val REDUCE_MOTION = 1 shl 2
        const val INCREASE_CONTRAST = 1 shl 3
        const val DIFFERENTIATE_WITHOUT_COLOR = 1 shl 4
        const val VOICE_OVER = 1 shl 5
        const val FULL_KEYBOARD_ACCESS = 1 shl 6

        /**
         * Each bit is tested on its own, so any mix decodes; other bits, DARK included, are
         * ignored. Infix and binds tighter than !=, giving (flags and X) != 0. Example: 6 sets
         * only reduceTransparency and reduceMotion.
         */
        fun fromFlags(flags: Int) = MacAccessibility(
            reduceTransparency = flags and REDUCE_TRANSPARENCY != 0,
            reduceMotion = flags and REDUCE_MOTION != 0,
            increaseContrast = flags and INCREASE_CONTRAST != 0,
            differentiateWithoutColor = flags and DIFFERENTIATE_WITHOUT_COLOR != 0,
            voiceOver = flags and VOICE_OVER != 0,
            fullKeyboardAccess = flags and FULL_KEYBOARD_ACCESS != 0,
        )
    }
}
