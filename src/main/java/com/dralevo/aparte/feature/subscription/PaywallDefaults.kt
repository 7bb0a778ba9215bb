/*
 * Sizes and colours for the paywall pane.
 */
package com.dralevo.aparte.feature.subscription

import androidx.compose.ui.graphics.Color

object PaywallDefaults {
    /**
     * Upper bound, in dp, on the hero art height.
     */
    const val HERO_HEIGHT = 176
    /**
     * With less leftover room than this, in dp, the hero art is dropped.
     */
    const val HERO_MIN_HEIGHT = 72

    const val CONTENT_WIDTH = 600
    const val BUTTON_WIDTH = 300
    const val BUTTON_HEIGHT = 44

    val heroTop = Color(0xFF10172B)
    val heroBottom = Color(0xFF05060B)

    /** Fixed waveform shape. */
    val BARS = listOf(0.14f, 0.24f, 0.4f, 0.62f, 0.86f, 0.52f, 1f, 0.7f, 0.9f, 0.48f, 0.32f, 0.2f, 0.12f)
}
