package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Search field sizing.
 */
object SearchFields {
    /**
     * Fixed height in dp, so it does not follow font scaling.
     */
    val Height: Dp = 30.dp // standalone search-field height
}
