package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.SegmentedControl

/** The record sheet's content: its fields, the no-provider note and the buttons. */
@Composable
private fun RecordSheetContent(
  state: PrototypeState,
  meeting: ProtoMeeting,
  microphoneIndex: MutableState<Int>,
  audioIndex: MutableState<Int>,
) {
  Heading(RecorderStrings.NEW_RECORDING, Mac.type.title3)
  Field(label = RecorderStrings.NAME) { NameField(state) }
  Field(label = RecorderStrings.CONTEXT, top = true) { ContextField(state, meeting) }
  Field(label = RecorderStrings.TYPE) { TypeField(state) }
  GroupField(state)
  Field(label = RecorderStrings.LANGUAGE) { LanguageField(state) }
  Field(label = RecorderStrings.MICROPHONE) { MicrophoneField(microphoneIndex) }
  Field(label = RecorderStrings.MEETING_AUDIO) { AudioField(audioIndex) }
  // Without a provider, a note sits above the buttons.
  if (!state.provider) {
    Label(
      PrototypeStrings.PREPARE_NO_PROVIDER,
      Mac.type.caption,
      Mac.colors.secondaryLabel,
      Modifier.width(SHEET_TEXT_WIDTH).testTag("proto-no-provider"),
    )
  }
  // The callbacks are keyed on state, so a new state gets callbacks bound to it, while
  // recompositions with the same state reuse the same ones.
  Buttons(
    confirm = RecorderStrings.RECORD,
    onConfirm = remember(state) { state::confirmRecording },
    onCancel = remember(state) { state::cancelRecording },
  )
}

/** Picks the next recording's language. */
@Composable
private fun LanguageField(state: PrototypeState) {
  // The list order fixes what each index means. The index is stored in draftLanguage, so 0 is
  // auto, 1 Portuguese and 2 English, and reordering the items changes what saved values mean.
  SegmentedControl(
    items = listOf(RecorderStrings.AUTO, RecorderStrings.PORTUGUESE, RecorderStrings.ENGLISH),
    selected = state.draftLanguage,
    onSelect = remember(state) { { index -> SetLanguage(state, index) } },
  )
}

/** Picks the record sheet's microphone. */
@Composable
private fun MicrophoneField(microphoneIndex: MutableState<Int>) {
  // Index 0 is the default microphone and 1 the built-in one. The index lives in the caller's
  // state, not here.
  PopupPicker(
    prompt = RecorderStrings.MICROPHONE,
    items = listOf(RecorderStrings.DEFAULT_MICROPHONE, PrototypeStrings.BUILT_IN_MIC),
    selected = microphoneIndex.value,
    onSelect = remember { { index -> microphoneIndex.value = index } },
  )
}

/** Picks the record sheet's meeting-audio source. */
@Composable
private fun AudioField(audioIndex: MutableState<Int>) {
  // Index 0 picks all apps and 1 the single listed app.
  PopupPicker(
    prompt = RecorderStrings.MEETING_AUDIO,
    items = listOf(PrototypeStrings.ALL_APPS, "Google Meet ●"),
    selected = audioIndex.value,
    onSelect = remember { { index -> audioIndex.value = index } },
  )
}

/** Stores the edit sheet's draft text. */
private fun UpdateDraftText(state: PrototypeState, text: String) {
  state.draftText = text
}
