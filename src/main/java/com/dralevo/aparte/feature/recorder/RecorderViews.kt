package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent

private val FIELD_WIDTH = 260.dp
private val ASK_WIDTH = 400.dp

/**
 * The control cluster for the active phase: Pause + Stop while recording, Resume + Stop while paused.
 * Nothing while idle/preparing/finalizing.
 */
@Composable
fun RecorderControls(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    modifier: Modifier = Modifier,
) {
    val c = Mac.colors
    Row(
        modifier = modifier.testTag("recorder-controls").accessibilityTransparent(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (state.phase) {
            RecorderPhase.RECORDING, RecorderPhase.PAUSED -> {
                // One flag picks the glyph, label, click handler and analytics id together, so the
                // button cannot show Pause while calling resume or logging the wrong element.
                val recording = state.phase == RecorderPhase.RECORDING
                ToolbarButton(
                    glyph = if (recording) Glyph.PAUSE else Glyph.PLAY,
                    label = if (recording) RecorderStrings.PAUSE else RecorderStrings.RESUME,
                    onClick = if (recording) presenter::pause else presenter::resume,
                    contentColor = c.label,
                    showLabel = true,
                    elementId = if (recording) ElementId.PAUSE_RECORDING
                    else ElementId.RESUME_RECORDING,
                )
                // The Stop button sits on a red circle clipped to its bounds.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(c.red),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The content color is derived from the same red as the background so the
                    // glyph stays readable on it.
                    ToolbarButton(
                        glyph = Glyph.STOP,
                        label = RecorderStrings.STOP,
                        onClick = presenter::stop,
                        contentColor = Mac.contrast.readableOn(c.red),
                        glyphSize = 11.dp,
                        elementId = ElementId.STOP_RECORDING,
                    )
                }
            }
            // Each remaining phase is listed by name so the when stays exhaustive; a new
            // RecorderPhase value has to be placed in one of these branches.
            RecorderPhase.IDLE, RecorderPhase.PREPARING, RecorderPhase.FINALIZING -> Unit
        }
    }
}
