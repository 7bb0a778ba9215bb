package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.storage.VoiceSummary
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.TrackedSheet

private fun voiceProfileItems(
    state: State<VoiceProfilesUiState>,
    timeFormat: TimeFormat,
    presenter: VoiceProfilesPresenter,
    formSection: FormScope,
) {
    // The placeholder and the error can both show, since an empty list adds no rows but the error
    // check below still runs.
    if (state.value.profiles.isEmpty()) formSection.item { emptyVoiceProfilesPlaceholder() }
    state.value.profiles.forEach { profile ->
        formSection.row(profile.name, SettingsStrings.voiceDetail(profile.createdAt, profile.meetings, timeFormat)) {
            voiceProfileRow(presenter, profile, state, this)
        }
    }
    // The error shows here only while no rename or delete sheet is open.
    state.value.error
        ?.takeIf {
            state.value.renaming == null && state.value.deleting == null && !state.value.deletingAll
        }
        ?.let { msg ->
            formSection.item {
                FormContent {
                    voiceProfilesErrorContent(msg)
                }
            }
        }
}

@Composable
private fun voiceRenameTrackedSheet(
    profile: VoiceSummary,
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
    TrackedSheet(ElementId.RENAME_VOICE) { VoiceRenameSheet(profile, state.value, presenter) }
}

@Composable
private fun voiceDeleteTrackedSheet(
    profile: VoiceSummary,
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
    TrackedSheet(ElementId.DELETE_VOICE) {
        VoiceDeleteSheet(
            title = SettingsStrings.voiceDeleteTitle(profile.name),
            body = SettingsStrings.VOICE_DELETE_BODY,
            confirm = SettingsStrings.VOICE_DELETE_CONFIRM,
            tag = "settings-voice-delete",
            state = state.value,
            presenter = presenter,
            onConfirm = presenter::delete,
            element = ElementId.DELETE_VOICE,
        )
    }
}

@Composable
private fun voiceDeleteAllTrackedSheet(
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
    // The count in the body is read when this sheet composes, so it reflects the list at that
    // moment.
    TrackedSheet(ElementId.DELETE_ALL_VOICES) {
        VoiceDeleteSheet(
            title = SettingsStrings.VOICES_DELETE_TITLE,
            body = SettingsStrings.voicesDeleteBody(state.value.profiles.size),
            confirm = SettingsStrings.VOICES_DELETE_CONFIRM,
            tag = "settings-voices-delete",
            state = state.value,
            presenter = presenter,
            onConfirm = presenter::deleteAll,
            element = ElementId.DELETE_ALL_VOICES,
        )
    }
}

private fun renameConfirm(
    presenter: VoiceProfilesPresenter,
    text: MutableState<String>,
) {
    // Blank or whitespace-only text never reaches rename; any other text is passed as typed, with
    // its surrounding spaces kept.
    text.value.takeIf { it.isNotBlank() }?.let(presenter::rename)
}

private fun onRenameTextChanged(
    text: MutableState<String>,
    it: String,
) {
    // Input is cut, not rejected, past 40 UTF-16 chars, so a pasted 50-char name keeps only its
    // first 40 and a surrogate pair can be split at the cut.
    text.value = it.take(40)
}
