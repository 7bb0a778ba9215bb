package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.SentFiles
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.MessageField
import com.dralevo.aparte.ui.designsystem.ToolbarButton

// Members used here, declared in other parts:
//   @Composable fun AssistChatBody(state: AssistUiState, assist: AssistEditor, onProviders: () -> Unit, chat: MacTheme, shape: RoundedCornerShape, paste: Modifier)
//   fun SemanticsPropertyReceiver.assistInputSemantics()
//   @Composable fun RowScope.AssistInputAccessory(state: AssistUiState, assist: AssistEditor, c: MacPalette)

// The chat body's message field: typing edits the input, clearing empties it.
@Composable
private fun AssistChatInput(
    state: AssistUiState,
    assist: AssistEditor,
    paste: Modifier,
    c: MacPalette,
) {
    // Clearing calls type("") rather than a separate reset, so a cleared field goes through the
    // same input path as typing. The paste modifier is chained after the test tag and semantics.
    MessageField(
        state.input,
        assist::type,
        assist::send,
        { assist.type("") },
        Modifier.fillMaxWidth(),
        Modifier.testTag("assist-input").semantics { assistInputSemantics() }.then(paste),
        AssistStrings.PLACEHOLDER,
    ) {
        // AssistInputAccessory is a RowScope extension, so it can only be called inside this
        // trailing lambda.
        AssistInputAccessory(state, assist, c)
    }
}

// Picks the model at the given index; an index outside the list is ignored.
private fun chooseModelAt(state: AssistUiState, assist: AssistEditor, index: Int) {
    // getOrNull turns a negative or too-large index into null, so nothing is chosen and no
    // exception is thrown.
    state.models.getOrNull(index)?.let { assist.choose(it.choice) }
}

// The entry card's header: the model badge and a button that copies the message.
@Composable
private fun EntryCardHeader(entry: ChatEntry, c: MacPalette, assist: AssistEditor) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the badge all the width the button leaves, keeping the copy button at
        // the row's end.
        Label(
            AssistStrings.badge(entry.model),
            Mac.type.callout,
            c.secondaryLabel,
            Modifier.weight(1f),
            1,
        )
        ToolbarButton(
            Glyph.COPY,
            AssistStrings.COPY_MESSAGE,
            { assist.copy(entry.id) },
            Modifier.testTag("assist-copy"),
            size = 22.dp,
            tooltip = AssistStrings.COPY_MESSAGE,
            elementId = ElementId.COPY_EDITOR_MESSAGE,
        )
    }
}

// The files sent with the entry, aligned to the start.
@Composable
private fun EntryCardFiles(entry: ChatEntry) {
    SentFiles(entry.files, alignment = Alignment.Start)
}
