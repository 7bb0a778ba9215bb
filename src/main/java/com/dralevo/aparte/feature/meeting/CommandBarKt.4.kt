package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.tracked

/** A bar button's toolbar button: tinted when a tint is given, otherwise the palette's label colour. */
@Composable
private fun BarButtonContent(
    icon: Glyph,
    label: String,
    onClick: () -> Unit,
    tint: Color?,
    c: MacPalette,
    active: Boolean,
    enabled: Boolean,
    element: ElementId?,
) = ToolbarButton(
    icon = icon,
    label = label,
    onClick = onClick,
    color = tint ?: c.label,
    on = tint != null,
    active = active,
    size = 32.dp,
    enabled = enabled,
    analyticsId = element,
)

/**
 * The recording group is announced as one description built from the phase and the elapsed text.
 */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.recordingGroupDescription(
    recording: BarRecording,
    elapsed: String,
) { this.contentDescription = CommandBarStrings.status(recording.phase, elapsed) }

/** The Stop button's content: red while enabled, with a white label. */
@Composable
private fun StopButtonContent(shape: RoundedCornerShape, enabled: Boolean, c: MacPalette, actions: BarActions) {
    // Modifier order matters here: clip precedes background so the red fill takes the rounded
    // shape, and padding comes last so it insets only the label while the whole 30dp pill stays
    // clickable. When disabled, clicks are ignored and the fill switches to quaternaryLabel.
    Row(
        Modifier
            .testTag("command-bar-stop")
            .height(30.dp)
            .focusRing(shape)
            .clip(shape)
            .background(if (enabled) c.red else c.quaternaryLabel)
            .clickable(enabled = enabled, role = Role.Button, onClick = tracked(ElementId.STOP_RECORDING, actions::stop))
            .semantics { this.contentDescription = CommandBarStrings.STOP }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label stays white in both states and is held to one line so it fits the fixed 30dp
        // height.
        Label(CommandBarStrings.STOP, Mac.type.body, androidx.compose.ui.graphics.Color.White, maxLines = 1)
    }
}

/** No-op handler taking an Int, used by the floating bar. */
private fun floatingBarIgnore(@Suppress("UNUSED_PARAMETER") ignored: Int) = Unit

@Composable
private fun FloatingBarSentences(sentences: List<String>, lines: Int) {
    // Only a horizontal inset is added here.
    FloatingTranscriptView(sentences = sentences, lines = lines, modifier = Modifier.padding(horizontal = 8.dp))
}
