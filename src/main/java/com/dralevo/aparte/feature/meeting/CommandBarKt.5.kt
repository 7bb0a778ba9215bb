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
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.AutoStopNotice
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.Surfaces
import com.dralevo.aparte.ui.designsystem.statusText

/**
 * opacity is a percentage: 85 gives a background alpha of 0.85f. Reduce Transparency overrides it
 * with a fully opaque background.
 */
@Composable
private fun barAutoStopAlertContent(
    notice: AutoStopNotice,
    onKeepRecording: () -> Unit,
    onStopNow: () -> Unit,
    modifier: Modifier,
    opacity: Int,
) {
    val theme = Mac.theme
    val pal = theme.palette
    val shape = RoundedCornerShape(12.dp)

    // Modifier order sets the layout: the outer padding is a margin outside the clip, so the 96dp
    // height includes the 6dp bottom gap and the rounded card is 90dp tall. Clip comes before
    // background so the fill takes the rounded shape. The last padding insets the content inside
    // the border.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier =
            modifier
                .testTag("command-bar-auto-stop")
                .padding(horizontal = 8.dp)
                .fillMaxWidth()
                .height(96.dp)
                .padding(bottom = 6.dp)
                .clip(shape)
                .background(Surfaces.hud.copy(alpha = if (theme.accessibility.reduceTransparency) 1f else opacity / 100f))
                .border(theme.contrast.hairline, theme.contrast.border(Color.White.copy(alpha = 0.12f)), shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The differentiate-without-color setting is passed through so the warning title is not
        // conveyed only by its orange color.
        Label(
            statusText(
                StatusKind.WARNING,
                CommandBarStrings.AUTO_STOP_TITLE,
                theme.accessibility.differentiateWithoutColor,
            ),
            Mac.type.callout,
            pal.orange,
            maxLines = 1,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weight 1f lets the countdown take the leftover width, which keeps both buttons at
            // the trailing edge.
            Label(
                CommandBarStrings.autoStopIn(notice.remainingMs),
                Mac.type.callout,
                pal.label,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            PushButton(
                CommandBarStrings.KEEP_RECORDING,
                onKeepRecording,
                elementId = ElementId.KEEP_RECORDING,
            )
            PushButton(
                CommandBarStrings.STOP_NOW,
                onStopNow,
                prominent = true,
                elementId = ElementId.STOP_NOW,
            )
        }
    }
}

/** Announces the assistant card with its title to accessibility services. */
private fun SemanticsPropertyReceiver.barPreviewViewSemantics(card: AssistantCard) {
    contentDescription = "${CommandBarStrings.ASSISTANT}: ${card.title}"
}
