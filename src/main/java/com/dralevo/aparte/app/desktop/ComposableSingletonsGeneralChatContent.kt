package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dralevo.aparte.feature.notes.GeneralChatStrings
import com.dralevo.aparte.ui.designsystem.ToolbarHeading

internal object ComposableSingletonsGeneralChatContent {
    /**
     * Weight with fill = false caps the heading at the leftover row width but lets it stay
     * narrower.
     */
    @JvmField
    val lambda: @Composable() (RowScope.() -> Unit) = {
        ToolbarHeading(
            title = GeneralChatStrings.TITLE,
            subtitle = GeneralChatStrings.SUBTITLE,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
