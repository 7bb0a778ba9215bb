package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedSheet

/** Confirmation sheet for clearing the assistant chat, for the current note or everything. */
@Composable
private fun ClearChatTrackedSheet(
    assistant: NoteAssistant,
    state: NoteAssistUiState,
) {
    TrackedSheet(ElementId.CLEAR_NOTE_CHAT) {
        Sheet(
            title = NoteStrings.CLEAR_CHAT_TITLE,
            onDismiss = assistant::dismissClearChat,
            modifier = Modifier.testTag("note-clear-chat-sheet"),
        ) {
            Heading(NoteStrings.CLEAR_CHAT_TITLE, style = Mac.type.headline)
            // Any scope other than EVERYTHING gets the per-note wording, so a new scope value
            // would silently fall into the note case.
            Label(
                if (state.scope == AssistScope.EVERYTHING) NoteStrings.CLEAR_CHAT_EVERYTHING
                else NoteStrings.CLEAR_CHAT_NOTE,
                style = Mac.type.body,
                color = Mac.colors.secondaryLabel,
            )
            // spacedBy with Alignment.End packs both buttons to the trailing edge, 8dp apart,
            // keeping Cancel before the confirm button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Cancel calls cancelClearChat, not the dismissClearChat used when the sheet is
                // dismissed.
                PushButton(NoteStrings.DELETE_BLOCK_CANCEL, onClick = assistant::cancelClearChat, id = ElementId.CANCEL)
                // The confirm button shares the sheet's ElementId, so its events carry the same id
                // as the sheet.
                PushButton(NoteStrings.CLEAR_CHAT_CONFIRM, onClick = assistant::confirmClearChat, isDefault = true, isDestructive = true, id = ElementId.CLEAR_NOTE_CHAT)
            }
        }
    }
}
