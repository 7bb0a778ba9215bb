package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Surfaces

/**
 * Content of [BarPreviewView]: the card's badge line with buttons to open the app or close the
 * preview, above the card's text.
 */
@Composable
private fun BarPreviewContent(
    opacity: Int,
    modifier: Modifier,
    card: AssistantCard,
    actions: BarActions,
    onDismiss: () -> Unit,
) {
    // opacity is read as a percentage below, so 80 draws the background at alpha 0.8.
    val theme = Mac.theme
    val c = theme.palette
    // Shared by clip and border so the fill and its outline follow the same 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    // Reduced transparency always draws the background opaque.
    val alpha = if (theme.accessibility.reduceTransparency) 1f else opacity / 100f
    // Order matters: the 6dp bottom padding sits inside the fixed 128dp height, and clip comes
    // before background so the fill follows the rounded corners. The last padding insets only the
    // content.
    Column(
        modifier = modifier
            .testTag("command-bar-preview")
            .padding(horizontal = 8.dp)
            .fillMaxWidth()
            .height(128.dp)
            .padding(bottom = 6.dp)
            .clip(shape)
            .background(Surfaces.hud.copy(alpha = alpha))
            .border(theme.contrast.hairline, theme.contrast.border(Color.White.copy(alpha = 0.12f)), shape)
            .semantics { BarPreviewViewSemantics(card, this) }
            .padding(start = 12.dp, top = 4.dp, end = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the badge all the width the buttons leave, which keeps both buttons
            // at the trailing edge.
            Label(
                AssistantStrings.badge(card.title, card.badge),
                Mac.type.callout,
                c.secondaryLabel,
                Modifier.weight(1f),
                1,
            )
            BarButton(
                Glyph.OPEN_WINDOW,
                CommandBarStrings.OPEN_APP,
                actions::openApp,
                elementId = ElementId.OPEN_APP,
            )
            // Closing goes through onDismiss rather than actions, so the caller decides what
            // dismissal does.
            BarButton(
                Glyph.CLOSE,
                CommandBarStrings.CLOSE_PREVIEW,
                onDismiss,
                elementId = ElementId.CLOSE_PREVIEW,
            )
        }
        Label(BarPreview.text(card), Mac.type.body, c.label, Modifier, 4)
    }
}
