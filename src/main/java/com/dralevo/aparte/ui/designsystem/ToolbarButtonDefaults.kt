package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.dp

/** Measurements for toolbar buttons. */
object ToolbarButtonDefaults {
    /** Size of a large toolbar button glyph. */
    val LargeIcon = 16.dp
}
