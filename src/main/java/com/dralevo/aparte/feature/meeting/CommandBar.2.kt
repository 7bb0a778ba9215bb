package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.LevelMeterBar
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.RecordingDot
import com.dralevo.aparte.ui.designsystem.Tooltip

/**
 * Emits the status row and, while live, a sibling pause/resume button, so both are laid out by
 * whatever layout calls this.
 */
@Composable
private fun RecordingGroup(recording: BarRecording, actions: BarActions) {
    val c = Mac.colors
    val elapsed = MeetingStrings.time(recording.elapsedMs)
    // Only RECORDING and PAUSED count as live; any other phase shows a text status with no
    // controls.
    val live = recording.phase == BarPhase.RECORDING || recording.phase == BarPhase.PAUSED
    Row(
        Modifier
            .testTag("command-bar-status")
            .semantics(mergeDescendants = true) {
                stateDescription = recording.phase.name
                contentDescription = elapsed
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (live) {
            RecordingDot(pulsing = recording.phase == BarPhase.RECORDING)
            // Tabular digits keep every digit the same width, so the row does not shift as the
            // time ticks; paused time is dimmed.
            Label(elapsed, Mac.type.headline.copy(fontFeatureSettings = "tnum"), if (recording.phase == BarPhase.RECORDING) c.label else c.secondaryLabel, maxLines = 1)
            if (recording.microphone) LevelMeterBar(recording.level, bars = 6)
        } else {
            // Every phase that is neither live nor PREPARING reads as finalizing.
            Label(if (recording.phase == BarPhase.PREPARING) CommandBarStrings.PREPARING else CommandBarStrings.FINALIZING, Mac.type.callout, c.secondaryLabel, maxLines = 1)
        }
    }
    if (live) {
        val paused = recording.phase == BarPhase.PAUSED
        // Glyph, label, action and analytics id all switch on the same paused flag, so they stay
        // in step.
        BarButton(
            if (paused) Glyph.PLAY else Glyph.PAUSE,
            if (paused) CommandBarStrings.RESUME else CommandBarStrings.PAUSE,
            if (paused) actions::resume else actions::pause,
            c.orange,
            element = if (paused) ElementId.RESUME_RECORDING else ElementId.PAUSE_RECORDING,
        )
    }
}

@Composable
private fun StopButton(phase: BarPhase, actions: BarActions) {
    val c = Mac.colors
    val enabled = phase == BarPhase.RECORDING || phase == BarPhase.PAUSED
    val shape = RoundedCornerShape(8.dp)
    // Only clickable while a recording is running or paused.
    Tooltip(CommandBarStrings.STOP) {
        Box(
            Modifier
                .size(24.dp)
                .clip(shape)
                .background(if (enabled) c.label else c.secondaryLabel)
                .clickable(enabled = enabled) { actions.stop() },
        )
    }
}
