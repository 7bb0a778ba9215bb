package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.MeetingLanguages
import com.dralevo.aparte.core.storage.VoiceSummary
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.Sheet

@Composable
private fun VoiceRenameSheet(
    profile: VoiceSummary,
    state: VoiceProfilesUiState,
    presenter: VoiceProfilesPresenter,
) {
    // Keyed on the profile, so opening the sheet for another profile discards the unsaved draft
    // and starts from that profile's name.
    var text by remember(profile) { mutableStateOf(profile.name) }
    val focus = remember { FocusRequester() }
    // Runs once per profile, not on every recomposition, so typing never re-triggers the focus
    // request.
    LaunchedEffect(profile) { focus.requestFocus() }
    // Remembered by the compiler against the text state and the presenter.
    val save = { presenter.rename(text) }
    Sheet(
        title = SettingsStrings.VOICE_RENAME_TITLE,
        onDismiss = presenter::cancel,
        modifier = Modifier.testTag("settings-voice-rename"),
    ) { VoiceRenameFormLoader(text, { text = it }, save, presenter, focus, state) }
}

@Composable
private fun VoiceDeleteSheet(
    title: String,
    body: String,
    confirm: String,
    tag: String,
    state: VoiceProfilesUiState,
    presenter: VoiceProfilesPresenter,
    onConfirm: () -> Unit,
    element: ElementId,
) {
    Sheet(title = title, onDismiss = presenter::cancel, modifier = Modifier.testTag(tag)) {
        VoiceDeleteBody(
            body,
            confirm,
            state.isMutating,
            presenter::cancel,
            onConfirm,
            element,
        )
    }
}

/** Recording language picker. */
@Composable
private fun RowScope.recordingLanguagePicker(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    // An unknown current language makes indexOf return -1, which is coerced to 0, so the picker
    // opens on the first option instead of failing. The selection callback is remembered per
    // presenter so its identity stays stable across recompositions.
    PopupPicker(
        label = SettingsStrings.LANGUAGE,
        options = MeetingLanguages.names,
        initialIndex = MeetingLanguages.options.indexOf(state.value.language).coerceAtLeast(0),
        onSelected = remember(presenter) {
            { index -> presenter.setLanguage(MeetingLanguages.options[index]) }
        },
        elementId = ElementId.CHOOSE_LANGUAGE,
        optionElementIds = MeetingLanguages.options.map { it.code },
    )
}

/**
 * Selects a capture device.
 */
private fun selectMicrophone(
    presenter: RecordingSettingsPresenter,
    options: List<MicrophoneOption>,
    index: Int,
) {
    // The index must be within options, or this throws IndexOutOfBoundsException.
    presenter.setMicrophone(options[index].uid)
}
