package com.dralevo.aparte.app.desktop

import androidx.compose.ui.unit.Dp

/**
 * A resizable panel's width and its **limit**, always together.
 *
 * The limit is the widest that panel may be in this window, given the other panel's width and the
 * room the content keeps.
 */
data class PanelFrame(
    val width: Dp,
    /** Within the panel's range, or 0.dp when the panel has none. */
    val limit: Dp,
)
