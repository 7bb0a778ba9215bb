package com.dralevo.aparte.app.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.PanelRange

/**
 * Every resizable panel's width AND limit for one window, computed together so that the content
 * between the panels keeps at least [PanelRanges.CONTENT_MIN].
 */
data class PanelFit(
    val start: PanelFrame,
    val end: PanelFrame,
) {
    companion object {
        fun of(total: Dp, start: Dp, startRange: PanelRange?, end: Dp, endRange: PanelRange?): PanelFit {
            val wantedStart = startRange?.clamp(start) ?: 0.dp
            val wantedEnd = endRange?.clamp(end) ?: 0.dp
            // Positive means the panels plus CONTENT_MIN overflow total. E.g. total 1000, start
            // 300, end 400: 300 + 400 + 360 - 1000 = 60.
            fun fit() = wantedStart + wantedEnd + PanelRanges.CONTENT_MIN - total

            // Give back the end panel's room above its floor first, then the start's.
            val endFit = wantedEnd - shrink(fit(), wantedEnd, endRange)
            // In that example the end panel absorbs all 60 (340 remains), so the start panel stays
            // 300.
            val startFit = wantedStart - shrink(fit() - (wantedEnd - endFit), wantedStart, startRange)
            return PanelFit(
                start = PanelFrame(width = startFit, limit = limit(total, endFit, startRange)),
                end = PanelFrame(width = endFit, limit = limit(total, startFit, endRange)),
            )
        }

        /**
         * A panel without a range never shrinks, and no panel goes below range.min, so content can
         * still get less than CONTENT_MIN.
         */
        private fun shrink(excess: Dp, width: Dp, range: PanelRange?) =
            if (range == null || excess <= 0.dp) 0.dp else excess.coerceAtMost(width - range.min).coerceAtLeast(0.dp)

        /**
         * coerceIn keeps the limit at range.min or above even when the window leaves less room.
         */
        private fun limit(total: Dp, other: Dp, range: PanelRange?): Dp =
            if (range == null) 0.dp else (total - other - PanelRanges.CONTENT_MIN).coerceIn(range.min, range.max)
    }
}
