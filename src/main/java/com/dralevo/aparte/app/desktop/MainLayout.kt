package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.dropTarget

// Default width of the sidebar panel.
internal val SidebarWidth = PanelRanges.SIDEBAR.default

// Height of the window's title bar row.
internal val TitleBarHeight = 68.dp

// Height of the window toolbar row (see [windowToolbar]).
internal val ToolbarHeight = 52.dp

// Height of the sidebar's top bar.
internal val SidebarBarHeight = 28.dp

// Top inset of the sidebar's top bar.
internal val SidebarBarTop = 12.dp

// Height of the transcript's title bar.
internal val TranscriptBarHeight = 56.dp

// Duration of the sidebar animation, in milliseconds.
private const val SIDEBAR_ANIMATION_MS = 220

// Makes the surface a drop target for imports. The modifier is inert unless the
// presenter reports that importing is available. While something is dragged over
// it, the surface gets an accent tint and border.
@Composable
private fun Modifier.importDrop(library: LibraryPresenter): Modifier {
    // Returning before remember means hover state is not kept while importing is off, so hovering
    // starts false whenever the modifier becomes active again.
    if (!library.importing) return this
    var hovering by remember { mutableStateOf(false) }
    // Read once so the tint and the border share one accent color.
    val accent = Mac.colors.accent
    return this
        .dropTarget(
            onDragHover = { hovering = it },
            enabled = true,
            onDrop = { transfer, _ ->
                if (library.importing) {
                    false
                } else {
                    transfer.paths.forEach(library::presentImport)
                    true
                }
            },
        )
        .then(
            if (hovering) {
                // The tag exists only while hovering, so tests can find it to detect the hover
                // state.
                Modifier
                    .testTag("content-import-drop")
                    .background(accent.copy(alpha = 0.05f))
                    .border(2.dp, accent.copy(alpha = 0.7f))
            } else {
                Modifier
            },
        )
}

/**
 * Top padding sits before height, so it adds to the row: total height is PanelInsets.gap plus
 * 52dp. Start and end padding apply inside the 52dp row, with end defaulting to 12dp.
 */
internal fun Modifier.windowToolbar(start: Dp, end: Dp = 12.dp): Modifier =
    fillMaxWidth()
        // The shared gap separates the toolbar row from the window's top edge.
        .padding(top = PanelInsets.gap)
        .height(ToolbarHeight)
        .padding(start = start, end = end)
