package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.runtime.Composable

/**
 * A [TextContextMenu] that shows no menu at all; it only renders the content.
 */
@OptIn(ExperimentalFoundationApi::class)
internal object NoTextMenu : TextContextMenu {
    /**
     * Rendering content unwrapped means right-clicking text opens no menu.
     */
    @Composable
    override fun Area(textManager: TextContextMenu.TextManager, state: ContextMenuState, content: @Composable () -> Unit) = content()
}
