package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

// `EditorPage` is the shared page shell: title, content, and the cancel/keep/discard flow.
// Escape is caught before the page's content sees it: while the discard prompt is shown it
// keeps the edits, otherwise it cancels.
@Composable
fun EditorPage(
    title: String,
    discarding: Boolean,
    onCancel: () -> Unit,
    onKeep: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on exactly what the handler reads, so a flip of discarding or a new callback rebuilds
    // it instead of calling a stale one. onDiscard is not read here.
    val onKey = remember(discarding, onKeep, onCancel) {
        { event: KeyEvent ->
            val escape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
            if (escape) if (discarding) onKeep() else onCancel()
            // Returning true consumes only the Escape key-down. The matching key-up and every
            // other key still reach the content.
            escape
        }
    }
    Box(
        modifier
            .fillMaxSize()
            .background(Mac.colors.windowBackground)
            .onPreviewKeyEvent(onKey)
            .accessibilityGroup(title),
    ) {
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Heading(title, Mac.type.headline)
            content()
        }
        // Placed after the Column inside the Box, so the scrim draws above the page content.
        if (discarding) {
            Scrim { onDiscardDialog(onKeep, onDiscard) }
        }
    }
}
