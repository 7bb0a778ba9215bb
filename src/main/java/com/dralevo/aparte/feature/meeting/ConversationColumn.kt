package com.dralevo.aparte.feature.meeting

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The Conversation Surface's reading measure.
 */
object ConversationColumn {
    /**
     * E.g. 1000dp available gives a 120dp margin; below 808dp the 24dp gutter wins.
     */
    val Width: Dp = 760.dp
    val Gutter: Dp = 24.dp

    /** Leading margin so the measure is centered in [available], never less than [Gutter]. */
    fun margin(available: Dp): Dp = maxOf(Gutter, (available - Width) / 2)
}
