package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.AuditChatModel
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.ChatShare
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

// Builds the attachment row, the chat turns and the message field of the chat pane.
@Composable
private fun chatPaneAttachments(
    browsed: AuditBrowserState,
    state: State<AuditChatState>,
    chat: AuditChatPresenter,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 10.dp),
    ) {
        // The period chip always comes first and has no remove action, unlike the attachment
        // chips.
        Tag(AuditStrings.periodChip(browsed.days), tone = Tone.GRAY)
        for (id in state.value.attached) {
            val entry = browsed.entries.firstOrNull { it.id == id }
            // An attached id with no matching browsed entry, for example one outside the current
            // period, still shows as "[id]" so it stays removable.
            val label = entry?.let { entryTitle(it) } ?: "[$id]"
            Tag(
                "${AuditStrings.ATTACHED_PREFIX}: $label",
                tone = Tone.PURPLE,
                onRemove = remember(chat, id) { { chat.detach(id) } },
            )
        }
    }
}

@Composable
private fun chatPaneTurn(
    turn: AuditTurn,
    model: AuditChatModel?,
    browser: AuditBrowser,
) {
    chatPaneTurnContent(turn, model, browser)
}

@Composable
private fun LazyItemScope.chatPaneStreaming(
    model: AuditChatModel?,
    text: String,
) {
    Answer(model = model?.label.orEmpty()) { chatPaneLabel(text) }
}

@Composable
private fun chatPaneLabel(text: String) {
    // An empty stream still shows an ellipsis while the answer is pending.
    Label(text.ifEmpty { "…" }, Mac.type.reading().body)
}

private fun LazyListScope.chatPaneTurns(
    state: State<AuditChatState>,
    model: AuditChatModel?,
    browser: AuditBrowser,
) {
    // The spacers are list items, so the top and bottom gaps scroll with the turns.
    item { Spacer(Modifier.height(12.dp)) }
    items(state.value.turns) { turn -> chatPaneTurn(turn, model, browser) }
    // The partial answer sits after the finished turns and only exists while streaming is
    // non-null.
    state.value.streaming?.let { streamed -> item { chatPaneStreaming(model, streamed) } }
    item { Spacer(Modifier.height(20.dp)) }
}

@Composable
private fun RowScope.chatPaneMessageField(
    browsed: AuditBrowserState,
    chat: AuditChatPresenter,
    state: State<AuditChatState>,
) {
    val selected = browsed.selected
    if (state.value.share == ChatShare.ATTACHED) {
        // Shown only when the share mode is ATTACHED; enabled only for a selected entry not yet
        // attached. The click is remembered per selection, so it always attaches the current one.
        IconButton(
            icon = AuditIcon.ATTACH,
            description = AuditStrings.CHAT_ATTACH,
            enabled = selected != null && selected !in state.value.attached,
            onClick = remember(selected, chat) {
                {
                    // The enabled flag does not narrow the captured nullable selection, so the
                    // click checks it again before attaching.
                    if (selected != null) {
                        chat.attach(selected)
                    }
                }
            },
            element = ElementId.AUDIT_CHAT_ATTACH,
        )
    }
    Spacer(Modifier.width(4.dp))
    IconButton(
        icon = AuditIcon.SEND,
        description = AuditStrings.CHAT_SEND,
        fill = Color(0xFF7B4FC9),
        tint = Color.White,
        enabled = state.value.canSend,
        modifier = Modifier.testTag("audit-chat-send"),
        onClick = remember(chat) { chat::send },
        element = ElementId.AUDIT_CHAT_SEND,
    )
}
