package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LevelMeterBar
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.RecordingDot
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

@Composable
fun RecorderStatus(state: RecorderUiState, modifier: Modifier = Modifier) {
    when (state.phase) {
        // Paused uses the recording layout, but the dot stops flashing and the time is dimmed.
        RecorderPhase.RECORDING, RecorderPhase.PAUSED -> {
            val recording = state.phase == RecorderPhase.RECORDING
            Row(
                modifier =
                    modifier
                        .testTag("recorder-status")
                        .semantics(mergeDescendants = true) { recorderStatusSemantics(recording, this) },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecordingDot(flashing = recording)
                Label(
                    text = RecorderStrings.elapsed(state.elapsedMs),
                    style = Mac.type.headline.copy(fontFeatureSettings = "tnum"),
                    color = if (recording) Mac.colors.label else Mac.colors.secondaryLabel,
                    maxLines = 1,
                )
                if (state.config.captureMicrophone) {
                    LevelMeterBar(state.microphoneLevel, segments = 6)
                }
            }
        }

        // Every visible phase uses the same test tag.
        RecorderPhase.PREPARING ->
            Label(
                text = RecorderStrings.PREPARING,
                style = Mac.type.callout,
                color = Mac.colors.secondaryLabel,
                modifier = modifier.testTag("recorder-status"),
                maxLines = 1,
            )

        RecorderPhase.FINALIZING ->
            Label(
                text = RecorderStrings.FINALIZING,
                style = Mac.type.callout,
                color = Mac.colors.secondaryLabel,
                modifier = modifier.testTag("recorder-status"),
                maxLines = 1,
            )

        // Idle renders nothing, so no tagged node exists.
        RecorderPhase.IDLE -> Unit
    }
}

@Composable
fun RecorderNotice(state: RecorderUiState, modifier: Modifier = Modifier) {
    val live = state.phase == RecorderPhase.RECORDING || state.phase == RecorderPhase.PAUSED
    // The delay warning only appears while recording or paused.
    if (live && state.delayed) {
        StatusText(
            kind = StatusKind.WARNING,
            text = RecorderStrings.DELAYED,
            modifier = modifier,
            maxLines = 1,
        )
    }
}

@Composable
fun RecorderSetupSheet(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    modifier: Modifier = Modifier,
) {
    // A null uid stands for the system default microphone.
    val microphones = listOf<String?>(null) + state.microphones.map(InputDevice::uid)
    // These names must stay index-aligned with the uids above, since both lists start with the
    // default entry. For example, two devices give three entries, and index 0 pairs the null uid
    // with the default name.
    val microphoneNames =
        listOf(RecorderStrings.DEFAULT_MICROPHONE) + state.microphones.map(InputDevice::name)
    Sheet(
        title = RecorderStrings.NEW_RECORDING,
        onClose = remember(presenter) { presenter::closeSetup },
        modifier = modifier.testTag("recorder-setup"),
    ) {
        recorderSetupSheetContent(state, presenter, microphoneNames, microphones)
    }
}
