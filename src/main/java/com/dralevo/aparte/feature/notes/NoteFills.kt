package com.dralevo.aparte.feature.notes

import androidx.compose.ui.graphics.Color

/** Fill colors for a line being edited, for light and dark appearance. */
object NoteFills {
    /**
     * Light-appearance fill; EDITING_DARK is its dark counterpart.
     */
    val EDITING: Color = Color(0xFFE5F0FF)

    val EDITING_DARK: Color = Color(0xFF1C3A5E)
}
