package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

/**
 * Resolved colors for a material panel: the color it sits on, its own fill
 * and its border.
 */
@Immutable
internal data class PanelColors(
    /** The color the panel sits on. */
    val surround: Color,
    /** The panel's own fill. `Color.Transparent` for translucent panels. */
    val fill: Color,
    val border: Color,
) {
    /**
     * When surround is opaque, the composited fill is opaque too.
     */
    companion object {
        /** Label alpha used for the opaque fill. */
        const val FILL_ALPHA = 0.05f

        /**
         * Twice FILL_ALPHA so the edge still shows against the panel's own fill; contrast.border
         * decides the final color.
         */
        const val BORDER_ALPHA = 0.10f

        /**
         * Translucent panels get a transparent fill; otherwise the label color
         * at [FILL_ALPHA] is composited over [surround]. The border is the
         * label color at [BORDER_ALPHA], adjusted by [contrast].
         */
        fun of(palette: MacPalette, contrast: MacContrast, translucent: Boolean, surround: Color = palette.textBackground): PanelColors = PanelColors(
            surround = surround,
            fill = if (translucent) Color.Transparent else palette.label.copy(alpha = FILL_ALPHA).compositeOver(surround),
            border = contrast.border(palette.label.copy(alpha = BORDER_ALPHA)),
        )
    }
}
