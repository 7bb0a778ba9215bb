package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.Tooltip

/**
 * The automatic agents' toggle, rendered from [AutoStatus]: sparkles, with the
 * state line as its tooltip. Renders nothing without a status.
 */
@Composable
fun AutoAgentsButton(
    status: AutoStatus?,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null status returns before anything is emitted, so there is no tooltip, button or test
    // tag.
    val auto = status ?: return
    val colors = Mac.colors
    // Running in purple, paused in the neutral label color.
    Tooltip(AutoStrings.state(auto)) {
        // When paused the button is not row-active. Its label still gives state then offer, e.g. "Automatic assistants paused. Resume the automatic assistants".
        ToolbarButton(
            glyph = Glyph.SPARKLES,
            label = AutoStrings.label(auto),
            onClick = onToggle,
            modifier = modifier.testTag(AutoAgentsTags.BUTTON),
            tint = if (auto.paused) colors.secondaryLabel else colors.purple,
            selected = !auto.paused,
            element = ElementId.TOGGLE_AUTO_AGENTS,
        )
    }
}
