package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton

@Composable
private fun RecorderSetupSheet(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    microphoneNames: List<String>,
    microphones: List<String>,
) {
    // Sheet title.
    Heading(RecorderStrings.NEW_RECORDING, Mac.type.title3)

    val nameFocus = remember { FocusRequester() }
    // Name field.
    Field(RecorderStrings.NAME) { SetupFieldName(state, presenter, nameFocus) }
    // Keyed on Unit, this runs once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { recorderFocusOnStart(nameFocus) }

    // Context field.
    Field(RecorderStrings.CONTEXT, top = true) { SetupFieldContext(state, presenter) }

    // Type and group: shown only when options exist.
    if (state.types.isNotEmpty()) {
        Field(RecorderStrings.TYPE) { SetupFieldType(state, presenter) }
    }
    if (state.groups.isNotEmpty()) {
        Field(RecorderStrings.GROUP) { SetupFieldGroup(state, presenter) }
    }

    // Language, microphone and meeting audio.
    Field(RecorderStrings.LANGUAGE) { SetupFieldLanguage(state, presenter) }
    Field(RecorderStrings.MICROPHONE) { SetupFieldMicrophone(microphoneNames, microphones, state, presenter) }
    Field(RecorderStrings.MEETING_AUDIO) { SetupFieldMeetingAudio(state, presenter) }

    // Buttons: Cancel + Record.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        PushButton(
            RecorderStrings.CANCEL,
            remember(presenter) { presenter::cancel },
            id = ElementId.CANCEL,
        )
        PushButton(
            RecorderStrings.RECORD,
            remember(presenter) { presenter::startRecording },
            primary = true,
            id = ElementId.START_RECORDING,
        )
    }
}

@Composable
private fun SetupFieldMicrophone(
    microphoneNames: List<String>,
    microphones: List<String>,
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    // Falls back to the first entry when the configured microphone is not listed.
    val selectedIdx = microphones.indexOf(state.config.microphoneId).coerceAtLeast(0)
    // The picker shows microphoneNames but its index is applied to microphones, so both lists must
    // line up by position.
    val onMicSelect = remember(presenter, microphones) { { idx: Int -> selectMicrophone(presenter, microphones, idx) } }
    PopupPicker(
        RecorderStrings.MICROPHONE,
        microphoneNames,
        selectedIdx,
        onMicSelect,
        id = ElementId.CHOOSE_MICROPHONE,
    )
}

@Composable
private fun SetupFieldMeetingAudio(
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    // The dot marks apps now playing and is for display only, since the selection is stored by
    // bundlePrefix.
    val options = state.systemOptions.map { app ->
        if (app.playing) "${app.name} ●" else app.name
    }
    val selectedBundle = state.config.systemAppBundle
    // indexOfFirst gives -1 when no option matches the saved bundle, which is raised to 0 so the
    // first option shows as selected.
    val selectedIdx = state.systemOptions.indexOfFirst { it.bundlePrefix == selectedBundle }.coerceAtLeast(0)
    // Keyed on state, so a new lambda is made whenever state changes and the picked index is read
    // against the same systemOptions list the picker shows.
    val onSystemSelect = remember(presenter, state) { { idx: Int -> selectSystemAudio(presenter, state, idx) } }
    PopupPicker(
        RecorderStrings.MEETING_AUDIO,
        options,
        selectedIdx,
        onSystemSelect,
        id = ElementId.CHOOSE_MEETING_AUDIO,
    )
}

/**
 * idx must fall inside systemOptions.
 */
private fun selectSystemAudio(presenter: RecorderPresenter, state: RecorderUiState, idx: Int) {
    presenter.setSystemAudio(state.systemOptions[idx].bundlePrefix)
}
