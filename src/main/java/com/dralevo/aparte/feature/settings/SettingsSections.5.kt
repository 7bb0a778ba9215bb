package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.Switch

@Composable
private fun RowScope.microphoneRow(
    microphones: List<MicrophoneOption>,
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val selectedMicrophone = recordingSectionState(state)
    // The callback is keyed on both inputs, so a new microphone list yields a new callback. A
    // callback kept from an older list would map the picked index to the wrong entry or past its
    // end.
    val onSelect = remember(presenter, microphones) { { index: Int -> microphoneSelected(presenter, microphones, index) } }
    PopupPicker(
        label = SettingsStrings.MICROPHONE,
        options = microphones.map(MicrophoneOption::label),
        selectedIndex = selectedMicrophone.selected,
        onSelect = onSelect,
        testId = ElementId.CHOOSE_MICROPHONE,
    )
}

private fun FormScope.recordingInputRows(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
    microphones: List<MicrophoneOption>,
) {
    row(SettingsStrings.LANGUAGE) { recordingLanguageRow(presenter, state) }
    row(SettingsStrings.MICROPHONE) { microphoneRow(microphones, presenter, state) }
}

@Composable
private fun RowScope.liveCaptionsRow(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val captions = recordingSectionState(state).captions
    Switch(
        checked = captions,
        onCheckedChange = remember(presenter) { { enabled -> presenter.setLiveCaptions(enabled) } },
        contentDescription = SettingsStrings.LIVE_CAPTIONS,
        modifier = Modifier.testTag("settings-captions"),
        testId = ElementId.TOGGLE_CAPTIONS,
    )
}

private fun FormScope.liveCaptionsRows(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    row(SettingsStrings.LIVE_CAPTIONS) { liveCaptionsRow(presenter, state) }
}

@Composable
private fun RowScope.autoStopRow(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val autoStop = recordingSectionState(state).autoStop
    Switch(
        checked = autoStop.enabled,
        onCheckedChange = remember(presenter) { { enabled -> presenter.setAutoStop(enabled) } },
        contentDescription = SettingsStrings.AUTO_STOP,
        modifier = Modifier.testTag("settings-auto-stop"),
        testId = ElementId.TOGGLE_AUTO_STOP,
    )
}

/**
 * The index comes from a picker built from this same list, so it stays in range. An index beyond
 * the list would throw.
 */
private fun autoStopSilenceSelected(presenter: RecordingSettingsPresenter, silences: List<Int>, index: Int) {
    presenter.setAutoStopSilence(silences[index])
}

@Composable
private fun RowScope.autoStopSilenceRow(
    silences: List<Int>,
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val autoStop = recordingSectionState(state).autoStop
    PopupPicker(
        label = SettingsStrings.AUTO_STOP_SILENCE,
        options = silences.map { minutes -> SettingsStrings.minutes(minutes) },
        selectedIndex = silences.indexOf(autoStop.silenceMinutes).coerceAtLeast(0),
        onSelect = remember(presenter, silences) { { index: Int -> autoStopSilenceSelected(presenter, silences, index) } },
        modifier = Modifier.testTag("settings-auto-stop-silence"),
        testId = ElementId.CHOOSE_AUTO_STOP_SILENCE,
        optionTestIds = silences.map(SettingValues::minutes),
    )
}

private fun autoStopCountdownSelected(presenter: RecordingSettingsPresenter, countdowns: List<Int>, index: Int) {
    presenter.setAutoStopCountdown(countdowns[index])
}

@Composable
private fun RowScope.autoStopCountdownRow(
    countdowns: List<Int>,
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val autoStop = recordingSectionState(state).autoStop
    PopupPicker(
        label = SettingsStrings.AUTO_STOP_COUNTDOWN,
        options = countdowns.map { seconds -> SettingsStrings.seconds(seconds) },
        selectedIndex = countdowns.indexOf(autoStop.countdownSeconds).coerceAtLeast(0),
        onSelect = remember(presenter, countdowns) { { index: Int -> autoStopCountdownSelected(presenter, countdowns, index) } },
        modifier = Modifier.testTag("settings-auto-stop-countdown"),
        testId = ElementId.CHOOSE_AUTO_STOP_COUNTDOWN,
        optionTestIds = countdowns.map(SettingValues::seconds),
    )
}

private fun FormScope.autoStopRows(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
    silences: List<Int>,
    countdowns: List<Int>,
) {
    row(SettingsStrings.AUTO_STOP) { autoStopRow(presenter, state) }
    // The silence and countdown pickers only show while auto-stop is on.
    if (recordingSectionState(state).autoStop.enabled) {
        row(SettingsStrings.AUTO_STOP_SILENCE) { autoStopSilenceRow(silences, presenter, state) }
        row(SettingsStrings.AUTO_STOP_COUNTDOWN) { autoStopCountdownRow(countdowns, presenter, state) }
    }
}
