package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.TextInput

@Composable
private fun RecordSheet(state: PrototypeState, meeting: ProtoMeeting?) {
    Modal(
        title = RecorderStrings.TITLE,
        primary = RecorderStrings.PRIMARY,
        onPrimary = state::startRecording,
        secondary = RecorderStrings.CANCEL,
        onSecondary = state::closeSheet,
        modifier = Modifier.testTag("proto-sheet"),
    ) {
        // When blank, the name field shows what the recording will be called.
        val onNameChange = remember(state) { { name: String -> state.draftName = name } }
        // Done in the name field starts recording just like the primary button, and cancel closes
        // the sheet; the text area below behaves the same way.
        val onNameDone = remember(state) { state::startRecording }
        val onNameCancel = remember(state) { state::closeSheet }
        TextInput(
            value = state.draftName,
            onValueChange = onNameChange,
            onDone = onNameDone,
            onCancel = onNameCancel,
            label = RecorderStrings.NAME,
            placeholder = if (state.recordingNew) {
                PrototypeStrings.recordingAt("15:42")
            } else {
                PrototypeStrings.UNTITLED
            },
            modifier = Modifier.width(FIELD_WIDTH).testTag("proto-name"),
        )
        // Shares FIELD_WIDTH with the name field so the text area and note line up beneath it.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.width(FIELD_WIDTH),
        ) {
            // Keyed on state, so each lambda keeps its identity across recompositions and is
            // rebuilt only when a different state object is passed in.
            val onTextChange = remember(state) { { text: String -> state.draftText = text } }
            val onTextDone = remember(state) { state::startRecording }
            val onTextCancel = remember(state) { state::closeSheet }
            TextArea(
                value = state.draftText,
                onValueChange = onTextChange,
                onDone = onTextDone,
                onCancel = onTextCancel,
                maxLength = 4000,
                modifier = Modifier.testTag("proto-text"),
                label = RecorderStrings.CONTEXT,
                placeholder = RecorderStrings.CONTEXT_PLACEHOLDER,
            )
            // The prep note appears only when a meeting is given and it has prep; a null meeting
            // hides it.
            if (meeting?.prep != null) {
                Label(
                    text = PrototypeStrings.PREP_GOES,
                    type = Mac.type.caption,
                    color = Mac.colors.secondaryLabel,
                )
            }
        }
        // draftType stores whatever Int the picker reports; nothing here checks its range.
        val onTypeChange = remember(state) { { type: Int -> state.draftType = type } }
        PopupPicker(
            label = RecorderStrings.TYPE,
            options = PrototypeStrings.types(),
            selected = state.draftType,
            onSelect = onTypeChange,
        )
        val onLanguageChange = remember(state) { { language: Int -> state.draftLanguage = language } }
        PopupPicker(
            label = RecorderStrings.LANGUAGE,
            options = RecorderStrings.LANGUAGES,
            selected = state.draftLanguage,
            onSelect = onLanguageChange,
        )
    }
}
