package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.AuditChatModel
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MessageField

/**
 * Reading state.value here means any change to busy or draft recomposes this pane.
 */
@Composable
private fun chatPane(
    state: State<AuditChatState>,
    model: AuditChatModel?,
    chat: AuditChatPresenter,
    browsed: AuditBrowserState,
) {
    // Suggested prompts show above the composer while the chat is idle,
    // two per row; they are disabled when no model is available.
    if (!state.value.busy) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // chunked(2) leaves an odd final suggestion alone in its own row.
            for (pair in AuditStrings.SUGGESTIONS.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (line in pair) {
                        Suggestion(line, enabled = model != null) {
                            // send() takes no argument, so the tapped line is placed in the draft
                            // before sending.
                            chat.setDraft(line)
                            chat.send()
                        }
                    }
                }
            }
        }
    }
    // The composer stays visible while busy; only the suggestions above it are hidden.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        MessageField(
            text = state.value.draft,
            onTextChange = chat::setDraft,
            onSend = chat::send,
            onCancel = { chat.setDraft("") },
            modifier = Modifier.fillMaxWidth().typing().testTag("audit-chat-field"),
            trailing = { messageFieldRow(browsed, chat, state, this) },
            placeholder = AuditStrings.CHAT_PLACEHOLDER,
        )
        Label(
            AuditStrings.CHAT_READ_ONLY,
            Mac.type.subheadline,
            AuditKit.dim,
        )
    }
}
