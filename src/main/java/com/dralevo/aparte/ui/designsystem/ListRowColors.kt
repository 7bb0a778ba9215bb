package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The three conditions that decide a source-list row's colors, in the order [of] resolves
 * them: selected-and-emphasized wins outright (white on the content selection tint);
 * selected-but-unemphasized drops to the quiet selection tint with the *normal* labels;
 * unselected clears the background and keeps the labels.
 */
@Immutable
data class ListRowColors private constructor(
    val background: Color,
    val label: Color,
    val secondaryLabel: Color,
    val emphasized: Boolean,
) {
    /**
     * The constructor is private, so of is the only source of instances.
     */
    companion object {
        /**
         * When selected is false, emphasized has no effect: the row is transparent with normal
         * labels either way.
         */
        fun of(palette: MacPalette, selected: Boolean, emphasized: Boolean): ListRowColors =
            when {
                // This branch must stay first, because the plain selected branch below also
                // matches this case.
                selected && emphasized -> ListRowColors(
                    background = palette.selectedContentBackground,
                    label = Color.White,
                    secondaryLabel = Color.White.copy(alpha = 0.8f),
                    emphasized = true,
                )
                // The emphasized flag is true only on the branch above.
                selected -> ListRowColors(
                    background = palette.unemphasizedSelectedContentBackground,
                    label = palette.label,
                    secondaryLabel = palette.secondaryLabel,
                    emphasized = false,
                )
                else -> ListRowColors(
                    background = Color.Transparent,
                    label = palette.label,
                    secondaryLabel = palette.secondaryLabel,
                    emphasized = false,
                )
            }
    }
}
