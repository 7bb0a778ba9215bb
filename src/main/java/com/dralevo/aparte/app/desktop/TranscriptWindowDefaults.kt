package com.dralevo.aparte.app.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/** The window's geometry: a default size, a floor it never drops below, and the side panel. */
internal object TranscriptWindowDefaults {
    const val WIDTH = 560
    const val HEIGHT = 780
    const val MIN_WIDTH = 420
    const val MIN_HEIGHT = 480

    /** Grow the window by a panel's width on open, take the space back on close. Pure. */
    fun widen(size: DpSize, open: Boolean, panel: Dp = SidePanelWidth): DpSize {
        // Closing is floored at MIN_WIDTH and opening is not capped: with a 120dp panel, 500dp
        // closes to 420dp, not 380dp.
        val width = if (open) size.width + panel else (size.width - panel).coerceAtLeast(MIN_WIDTH.dp)
        return size.copy(width = width)
    }
}
