package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.dp

/** Tokens for the box behind a group of toolbar buttons. */
object ToolbarGroups {
    /** Tag for toolbar group boxes. */
    const val TAG = "toolbar-group"

    /** Height of a group box. */
    val Height = 32.dp

    /** Alpha of the group box fill. */
    const val FILL_ALPHA = 0.06f
}
