package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Fixed composable lambdas of [NoteAssistantPanel], held as singletons so every use passes
 * the same instance.
 */
internal object NoteAssistantPanelSingletons {
    /** Row content that draws nothing. */
    internal val emptyRowContent: @Composable (RowScope.() -> Unit) = {}
}
