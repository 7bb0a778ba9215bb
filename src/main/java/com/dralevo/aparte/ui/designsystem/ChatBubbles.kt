package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ChatBubbles {
    const val REPLY_INSET = 24

    /**
     * Text color in a bubble: the locally provided label color, or the theme's label color.
     */
    val label: Color
        /**
         * This reads a composition local, so it can only be used from composable code.
         */
        @Composable get() = LocalBubbleLabel.current ?: Mac.colors.label

    const val USER = "chat-user-bubble"

    const val SHARE = 0.85f
}
