/*
 * Segmented control heights: 28 dp standard, 32 dp for the Toolbar variant.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object SegmentedControls {
    val Height: Dp = 28.dp
    val Toolbar: Dp = 32.dp
}
