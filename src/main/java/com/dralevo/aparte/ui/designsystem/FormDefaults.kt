package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Colors and measurements shared by macOS-settings form surfaces.
 */
object FormDefaults {
    /**
     * The 0.05 base alpha is passed through Mac.contrast, so the fill changes with the contrast
     * setting.
     */
    val fill: Color @Composable get() = Mac.colors.label.copy(alpha = Mac.contrast.fillAlpha(0.05f))

    val border: Color @Composable get() = Mac.contrast.border(Mac.colors.separator)

    val cornerRadius = 14.dp

    /** Inset of row content. */
    val rowPadding = 14.dp

    /** Minimum height of one content row. */
    val rowMinHeight = 44.dp

    /** Spacing around a section. */
    val sectionSpacing = 20.dp

    /** Tag of the separator between rows. */
    const val SEPARATOR_TAG = "form-separator"

    /** Tag of a row's icon. */
    const val ICON_TAG = "form-icon"

    /**
     * Holds the same 0.05 as the literal in fill; changing one leaves the other as it is.
     */
    const val FILL_ALPHA = 0.05f
}
