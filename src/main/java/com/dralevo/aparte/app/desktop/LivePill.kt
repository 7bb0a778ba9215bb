/*
 * Shows a compact pill while a recording is running or paused, and clicking it calls the supplied
 * open callback. The decision to show it comes from LivePills.shown. The accessible name comes
 * from LivePillStrings.description, and the test tag comes from LivePillTags. One tint, chosen
 * from the phase, colours the dot, the time text and a faint background behind them.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Tooltip
import com.dralevo.aparte.ui.designsystem.tracked

/** The live recording indicator: click it to open the transcript window. */
@Composable
fun LivePill(state: RecorderUiState, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Returns before anything is emitted, so a hidden pill takes no space; for example, RECORDING
    // with inNote true shows nothing.
    if (!LivePills.shown(state)) return
    // Past the check above, only RECORDING reaches the red branch. The background uses this tint
    // at 0.24 alpha in dark theme and 0.12 in light.
    val tint = if (state.phase == RecorderPhase.PAUSED) Mac.colors.orange else Mac.colors.red
    // Wraps onOpen under ElementId.OPEN_TRANSCRIPT, and the clickable receives this wrapped lambda
    // rather than onOpen itself.
    val open = tracked(ElementId.OPEN_TRANSCRIPT, onOpen)
    Tooltip(text = LivePillStrings.OPEN) {
        Row(
            modifier =
                modifier
                    .testTag(LivePillTags.PILL)
                    .height(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(tint.copy(alpha = if (Mac.theme.dark) 0.24f else 0.12f))
                    .clickable(role = Role.Button, onClick = open)
                    .semantics(mergeDescendants = true) {
                        // Children are merged, so the whole row reads as one button: state word,
                        // elapsed time, then the same text as the tooltip.
                        contentDescription = LivePillStrings.description(state)
                    }
                    .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Solid 8dp dot in the full-strength tint.
            Box(
                modifier =
                    Modifier.size(8.dp)
                        .clip(CircleShape)
                        .background(tint),
            )
            // The "tnum" feature gives digits equal widths, so the pill keeps its width as the
            // elapsed time changes.
            Label(
                text = RecorderStrings.elapsed(state.elapsedMs),
                style =
                    Mac.type.callout.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                color = tint,
                maxLines = 1,
            )
        }
    }
}
