package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.dp

/**
 * Size reference for large buttons.
 */
object LargeButtonDefaults {
    /** The button height. */
    val Height = 44.dp
}
