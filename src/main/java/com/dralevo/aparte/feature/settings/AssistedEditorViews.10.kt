package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.AttachStrings
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.SelectionArea
import com.dralevo.aparte.ui.designsystem.TextSelection
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.accessibilityList

// ── Chat ─────────────────────────────────────────────────────────────────────

// Content of the file drop area around the chat.
@Composable
private fun BoxScope.assistChatDropContent(
    state: AssistUiState,
    assist: AssistEditor,
    onProviders: () -> Unit,
    chat: MacTheme,
    shape: RoundedCornerShape,
    paste: Modifier,
) {
    AssistChatBody(state, assist, onProviders, chat, shape, paste)
}

// Selectable region around the message list; copying hands the selected text to the editor.
@Composable
private fun assistChatSelection(
    selection: TextSelection,
    assist: AssistEditor,
    listState: LazyListState,
    state: AssistUiState,
) {
    // The text is read when the copy callback runs, so it reflects the selection at that moment
    // rather than at composition.
    SelectionArea(selection, Modifier.fillMaxSize(), { assist.copySelection(selection.text()) }) {
        assistChatList(listState, state, assist, selection)
    }
}

@Composable
private fun assistChatList(
    listState: LazyListState,
    state: AssistUiState,
    assist: AssistEditor,
    selection: TextSelection,
) {
    // The test tag and list label let UI tests and screen readers find the chat as one list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("assist-chat").accessibilityList(AssistStrings.CHAT),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        assistChatItems(state, assist, selection, this)
    }
}

private fun assistChatItems(
    state: AssistUiState,
    assist: AssistEditor,
    selection: TextSelection,
    listScope: LazyListScope,
) {
    // Keys come from entry ids so item state and scroll position follow each message when entries
    // are inserted or removed; ids must be unique, since LazyColumn rejects duplicate keys.
    listScope.items(state.entries, key = { it.id }) { entry ->
        ChatEntryItem(entry, assist, selection)
    }
}

@Composable
private fun RowScope.messageFieldActions(state: AssistUiState, assist: AssistEditor, palette: MacPalette) {
    // Attaching is offered only when allowed and no request is running, so nothing can be attached
    // to an answer still in progress.
    if (state.canAttach && !state.busy) {
        ToolbarButton(
            glyph = Glyph.PAPERCLIP,
            contentDescription = AttachStrings.ATTACH,
            onClick = assist::attach,
            modifier = Modifier.testTag("attach-button"),
            tint = palette.label,
            helpText = AttachStrings.ATTACH_HELP,
            style = ToolbarButtonDefaults.largeIcon,
            elementId = ElementId.ATTACH_TO_REQUEST,
        )
    }
    // Stop and send share one slot: while busy only stop is shown, otherwise send, which stays
    // disabled until canSend is true.
    if (state.busy) {
        ToolbarButton(
            glyph = Glyph.STOP,
            contentDescription = AssistStrings.STOP,
            onClick = assist::stop,
            modifier = Modifier.testTag("assist-stop"),
            tint = palette.label,
            helpText = AssistStrings.STOP,
            style = ToolbarButtonDefaults.largeIcon,
            elementId = ElementId.STOP_EDITOR_REQUEST,
        )
    } else {
        ToolbarButton(
            glyph = Glyph.RETURN,
            contentDescription = AssistStrings.SEND,
            onClick = assist::send,
            enabled = state.canSend,
            modifier = Modifier.testTag("assist-send"),
            tint = palette.label,
            helpText = AssistStrings.SEND_HELP,
            style = ToolbarButtonDefaults.largeIcon,
            elementId = ElementId.SEND_EDITOR_REQUEST,
        )
    }
}

/**
 * Gives the input field a spoken label, since the field alone carries no descriptive text.
 */
private fun inputSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = AssistStrings.INPUT
}
