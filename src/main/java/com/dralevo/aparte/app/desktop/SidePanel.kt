/*
 * Defines the two panels that can sit at the meeting window's side and the view that draws one of
 * them. toggle works out the next open panel from the current one. screen maps each panel to an
 * analytics screen id, and SidePanelView wraps its content in TrackedScreen with that id. The view
 * lays out a header row with the panel's title and a close button, then a divider, then the
 * caller's notes or info content.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.EmptyArt
import com.dralevo.aparte.ui.designsystem.EmptyState
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.floatingPanel

/** The panels that share the meeting window's side, one at a time. */
enum class SidePanel(val glyph: Glyph, val title: String) {
    NOTES(Glyph.NOTE, SidePanelStrings.NOTES),
    INFO(Glyph.INFO, SidePanelStrings.INFO),
    ;

    /**
     * Worked cases: toggle(NOTES, NOTES) gives null, which closes the panel; toggle(NOTES, INFO)
     * gives INFO, which swaps panels; toggle(null, INFO) gives INFO.
     */
    companion object {
        /** The panel after tapping [panel]: that's what tapping reveals,
         * and tapping the open panel's own button closes it again. */
        fun toggle(open: SidePanel?, panel: SidePanel): SidePanel? =
            if (open == panel) null else panel
    }
}

// Default width of the side panel.
val SidePanelWidth: Dp = PanelRanges.SIDE_PANEL.default

/**
 * This when has no else branch, so adding a SidePanel entry won't compile until it gets a screen
 * here.
 */
internal val SidePanel.screen: ScreenId
    get() = when (this) {
        SidePanel.NOTES -> ScreenId.MEETING_NOTES
        SidePanel.INFO -> ScreenId.MEETING_INFO
    }

/**
 * The view holds no state: closing is only reported through onClose, and of notes and info only
 * the slot matching panel is called.
 */
@Composable
internal fun SidePanelView(
    panel: SidePanel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = SidePanelWidth,
    notes: (@Composable () -> Unit)? = null,
    info: (@Composable () -> Unit)? = null,
) = TrackedScreen(panel.screen) {
    // The caller's modifier comes first, followed by the fixed width and full height; the test tag
    // equals SidePanelTags.PANEL.
    Column(
        modifier = modifier
            .testTag("side-panel")
            .accessibilityGroup(panel.title)
            .width(width)
            .fillMaxHeight()
            .floatingPanel(PanelInsets.End),
    ) {
        // The header is a fixed 36dp tall, with the title starting 14dp in and the close button
        // sitting 6dp from the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .padding(start = 14.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width the button leaves, which pushes the button
            // to the end; the title keeps to one line and is marked as a heading for
            // accessibility.
            Label(
                panel.title,
                Mac.type.headline,
                Mac.colors.label,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
                maxLines = 1,
            )
            // The button carries ElementId.CLOSE_PANEL as its element and hands the tap to
            // onClose.
            ToolbarButton(
                glyph = Glyph.CLOSE,
                label = SidePanelStrings.CLOSE,
                onClick = onClose,
                element = ElementId.CLOSE_PANEL,
            )
        }
        HorizontalDivider()
        // This when is also exhaustive over panel, so every enum entry needs a branch here too.
        when (panel) {
            // Without supplied content the panel shows a placeholder.
            SidePanel.NOTES -> notes?.invoke() ?: EmptyState(
                title = SidePanelStrings.SOON,
                message = SidePanelStrings.INFO_MESSAGE,
                art = EmptyArt.SOON,
            )

            SidePanel.INFO -> info?.invoke() ?: EmptyState(
                title = SidePanelStrings.SOON,
                message = SidePanelStrings.INFO_MESSAGE,
                art = EmptyArt.SOON,
            )
        }
    }
}
