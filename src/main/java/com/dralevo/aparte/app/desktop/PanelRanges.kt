package com.dralevo.aparte.app.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.PanelRange

/**
 * Where each of the desktop app's panels may sit.
 */
object PanelRanges {
    /**
     * PanelFit shrinks panels only to their range's min, so narrow windows squeeze the content
     * instead.
     */
    val SIDEBAR = PanelRange(200.dp, 260.dp, 420.dp)
    val SIDE_PANEL = PanelRange(240.dp, 280.dp, 480.dp)

    /** Wider than a side panel. */
    val NOTE_ASSISTANT = PanelRange(280.dp, 340.dp, 560.dp)

    /** Least width the content between the panels keeps. */
    val CONTENT_MIN = 360.dp
}
