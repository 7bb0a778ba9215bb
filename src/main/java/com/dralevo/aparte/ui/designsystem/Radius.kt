package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Semantic corner radii keyed to the surface they shape.
 */
object Radius {
    /**
     * card and field are both 12.dp but independent; changing one leaves the other untouched.
     */
    val control: Dp = 8.dp   // inputs / small controls
    val row: Dp = 9.dp       // list rows, menu items
    val card: Dp = 12.dp     // cards / panels
    val field: Dp = 12.dp    // search fields
    val panel: Dp = 16.dp    // info panel
    val bubble: Dp = 18.dp   // chat bubbles
    val composer: Dp = 22.dp // message composer (pill)
}
