package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.MeetingLanguages
import com.dralevo.aparte.core.storage.inTreeOrder
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker

@Composable
private fun RecorderTypeFields(state: RecorderUiState, presenter: RecorderPresenter) {
    Column(
        Modifier.width(FIELD_WIDTH),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on state so the callback never reads a stale state.
        val rememberedRecorderType = remember(presenter, state) {
            { index: Int -> recorderTypeSelected(presenter, state, index) }
        }
        // A type id not in state.types gives -1, which falls back to the first entry.
        PopupPicker(
            RecorderStrings.TYPE,
            state.types.map { it.name },
            state.types.indexOfFirst { it.id == state.config.typeId }.coerceAtLeast(0),
            rememberedRecorderType,
            Modifier.testTag("recorder-type"),
            element = ElementId.CHOOSE_TYPE,
        )
        // The hint only shows when the configured type is found and is an interview.
        if (state.types.firstOrNull { it.id == state.config.typeId }?.interview == true) {
            Label(RecorderStrings.INTERVIEW_HINT, Mac.type.caption, Mac.colors.secondaryLabel, Modifier.testTag("recorder-interview-hint"))
        }
    }
}

private fun recorderGroupSelected(presenter: RecorderPresenter, ids: List<Long?>, index: Int) {
    presenter.setGroup(ids[index])
}

@Composable
private fun RecorderGroupField(state: RecorderUiState, presenter: RecorderPresenter) {
    val ordered = inTreeOrder(state.groups)
    // Index 0 is the "no group" entry; the rest follow the tree order of the folders.
    val ids = listOf<Long?>(null) + ordered.map { it.first.id }
    val rememberedRecorderGroup = remember(presenter, ids) {
        { index: Int -> recorderGroupSelected(presenter, ids, index) }
    }
    // Labels line up with ids one to one: entry 0 is the no-group option, then one indented label
    // per folder in tree order. Each depth level adds one em space, so a folder at depth 2 gets
    // two. A null groupId finds index 0, and an id not in the list gives -1, which falls back to
    // 0.
    PopupPicker(
        RecorderStrings.GROUP,
        listOf(RecorderStrings.NO_GROUP) + ordered.map { (folder, depth) ->
            "\u2003".repeat(depth) + folder.name
        },
        ids.indexOf(state.config.groupId).coerceAtLeast(0),
        rememberedRecorderGroup,
        Modifier.testTag("recorder-group"),
        element = ElementId.CHOOSE_FOLDER,
    )
}

private fun recorderLanguageSelected(presenter: RecorderPresenter, index: Int) {
    presenter.setLanguage(MeetingLanguages.options[index])
}

@Composable
private fun RecorderLanguageField(state: RecorderUiState, presenter: RecorderPresenter) {
    // Keyed only on presenter, since the callback reads the fixed language list and not state.
    val rememberedRecorderLanguage = remember(presenter) {
        { index: Int -> recorderLanguageSelected(presenter, index) }
    }
    // A language not in the options falls back to the first one.
    PopupPicker(
        RecorderStrings.LANGUAGE,
        MeetingLanguages.names,
        MeetingLanguages.options.indexOf(state.config.language).coerceAtLeast(0),
        rememberedRecorderLanguage,
        element = ElementId.CHOOSE_LANGUAGE,
        valueTags = MeetingLanguages.options.map { it.code },
    )
}

private fun recorderMicrophoneSelected(presenter: RecorderPresenter, microphones: List<String>, index: Int) {
    presenter.setMicrophone(microphones[index])
}
