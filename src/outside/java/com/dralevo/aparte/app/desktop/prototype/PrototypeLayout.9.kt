package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.meeting.NotesStrings
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.*
import com.dralevo.aparte.ui.designsystem.Sheet

@Composable
private fun AskSheet(state: PrototypeState) {
    Sheet(PrototypeStrings.ASK_TITLE, onDismiss = state::closeSheet, modifier = Modifier.testTag("proto-sheet")) {
        val focus = remember { FocusRequester() }
        Text(PrototypeStrings.ASK_SCOPE, style = ApparteTheme.typography.textXSmall, color = ApparteTheme.colors.textMuted)
        Spacer(Modifier.height(spacing.x3))
        Field(NotesStrings.ASK_QUESTION, top = true) {
            InputField(
                value = state.draft,
                onValueChange = { state.draft = it; state.flash = null },
                placeholder = PrototypeStrings.ASK_PLACEHOLDER,
                modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("proto-ask-input"),
            )
        }
        // The flash appears under the input and stays until the next edit, because every change to
        // the draft sets it back to null.
        state.flash?.let { Text(it, style = ApparteTheme.typography.textXSmall, color = ApparteTheme.colors.dangerText, modifier = Modifier.padding(top = spacing.x2)) }
        Spacer(Modifier.height(spacing.x5))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(PrototypeStrings.ASK_SEND_LOCKED, style = ApparteTheme.typography.textXSmall, color = ApparteTheme.colors.textMuted, modifier = Modifier.weight(1f))
            // Send never sends anything; it only shows the inference-locked message, and only once
            // the draft has some non-blank text.
            Button(PrototypeStrings.ASK_SEND, onClick = { state.flash = PrototypeStrings.FLASH_INFERENCE_LOCKED }, tint = Tint.Primary, enabled = state.draft.isNotBlank())
        }
    }
}

// ── Record ──────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun RecordSheet(state: PrototypeState) {
    val meeting = state.meeting
    // Local picker selections (mic/audio).
    var mic by remember { mutableStateOf(0) }
    // mic and out are indices into DEVICE_MICS and DEVICE_OUTS. They live only in this sheet and
    // reset each time it is recomposed from scratch.
    var out by remember { mutableStateOf(1) }

    val titleField = @Composable {
        InputField(
            value = state.draft,
            onValueChange = { state.draft = it },
            placeholder = meeting.name,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    val pickers = @Composable {
        Row {
            // If the key is missing from PROTO_STRINGS, the English literal is shown.
            PickerButton("🎙", PROTO_STRINGS["proto.mic"] ?: "Microphone", mic, DEVICE_MICS, { mic = it }, Modifier.weight(1f).testTag("proto-rec-mic"))
            Spacer(Modifier.width(spacing.x3))
            PickerButton("🔊", PROTO_STRINGS["proto.audio"] ?: "System audio", out, DEVICE_OUTS, { out = it }, Modifier.weight(1f).testTag("proto-rec-out"))
        }
    }
    val timer = @Composable {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = spacing.x4),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(ApparteIcons.Mic, contentDescription = null, tint = ApparteTheme.colors.dangerText, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(spacing.x2))
            // The timer is fixed text; nothing here counts.
            Text("00:00", style = ApparteTheme.typography.textXLarge, fontFamily = mono, color = ApparteTheme.colors.textPrimary)
        }
    }
    val actions = @Composable {
        Row {
            Button(NewRecordingStrings.CANCEL, onClick = { state.closeSheet() }, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(spacing.x3))
            // The sheet closes before navigating, so the live recording screen does not open with
            // this sheet still on top.
            Button(RecorderStrings.START_RECORDING, onClick = { state.closeSheet(); state.navigate(ProtoRoute.RECORD_LIVE) }, tint = Tint.Primary, modifier = Modifier.weight(1f).testTag("proto-rec-start"), iconVector = ApparteIcons.Mic)
        }
    }

    Sheet(
        title = RecorderStrings.NEW_RECORDING,
        onDismiss = state::closeSheet,
        modifier = Modifier.testTag("proto-sheet"),
    ) {
        // The Recording tab is always shown as selected. Picking Instant note closes this sheet
        // first, then opens the quick-note sheet in its place.
        SegmentedControl(labels = listOf(NewRecordingStrings.TAB_INSTANT_NOTE, NewRecordingStrings.TAB_RECORDING), selected = 1, onSelected = { state.closeSheet(); if (it == 0) state.openSheet(ProtoSheet.QUICK_NOTE) }, modifier = Modifier.testTag("proto-rec-tabs"))
        Spacer(Modifier.height(spacing.x4))
        Field(RecorderStrings.TITLE, top = true, content = titleField)
        GroupField(state)
        pickers()
        timer()
        actions()
    }
}

@Composable
private fun EditSheet(state: PrototypeState) {
    // The same sheet edits either the meeting's prep notes or its context.
    val prep = state.sheet == ProtoSheet.EDIT_PREP
    // The same text is used as both the sheet title and the field label. Any sheet other than
    // EDIT_PREP counts as context.
    val title = if (prep) PrototypeStrings.EDIT_PREP else NotesStrings.CONTEXT_FIELD
    Sheet(title, onDismiss = state::closeSheet, modifier = Modifier.testTag("proto-sheet")) {
        Field(title, top = true) {
            InputField(
                value = state.draft,
                onValueChange = { state.draft = it },
                modifier = Modifier.fillMaxWidth().testTag(if (prep) "proto-edit-prep" else "proto-edit-context"),
            )
        }
    }
}

@Composable
private fun GroupField(state: PrototypeState) {
    // A leading null stands for "no group".
    val ids = listOf(null) + state.groups.map { it.id }
    Field(RecorderStrings.GROUP) {
        // Segment positions match ids by index. A groupId that is not in ids makes indexOf return
        // -1.
        SegmentedControl(
            labels = ids.map { id -> state.groups.firstOrNull { it.id == id }?.name ?: "—" },
            selected = ids.indexOf(state.groupId),
            onSelected = { state.groupId = ids[it] },
            modifier = Modifier.testTag("proto-rec-group"),
        )
    }
}
