package com.dralevo.aparte.app.desktop

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

/** Size and placement of the unlock window. */
object UnlockWindowDefaults {
    const val WIDTH = 480
    const val HEIGHT = 520

    /** Height of the title bar band. */
    const val TITLE_BAR = 44f

    /**
     * Builds a new state on each call, 480 by 520 dp and centred, so no two windows share one.
     */
    fun state(): WindowState = WindowState(
        size = DpSize(WIDTH.dp, HEIGHT.dp),
        position = WindowPosition(Alignment.Center),
    )
}
