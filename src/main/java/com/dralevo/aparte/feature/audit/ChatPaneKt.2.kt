package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton

// Chat settings row: icon, title, model picker, clear button and close button,
// followed by a divider.
@Composable
private fun ChatSettingsRow(
    purple: Color, chat: AuditChatPresenter, browser: AuditBrowser, state: State<AuditChatState>,
) {
    // Reading through the delegate makes this row recompose whenever the chat state changes.
    val on by state
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AuditGlyph(AuditIcon.AI, purple, size = 16.dp)
        Heading(AuditStrings.CHAT_SETTINGS, style = AuditKit.paneTitle, maxLines = 1)
        // The weighted spacer takes all leftover width, pushing the picker and buttons to the
        // trailing edge while the icon and title stay at the start.
        Spacer(Modifier.weight(1f))
        // The selection is not held here: picks go to chat::selectModel, and the shown value comes
        // back through on.selected.
        PopupPicker(AuditStrings.CHAT_MODEL, on.options, on.selected, chat::selectModel,
            Modifier.width(240.dp).testTag("audit-chat-model"), element = ElementId.AUDIT_CHAT_MODEL, labels = on.values)
        // Clearing is only offered once there is something to clear or a reply is pending.
        if (on.turns.isNotEmpty() || on.busy) {
            PushButton(AuditStrings.CHAT_CLEAR, chat::clear, element = ElementId.AUDIT_CLEAR_CHAT)
        }
        IconButton(AuditIcon.CLOSE, AuditStrings.CLOSE_CHAT, browser::closeChat,
            Modifier.testTag("audit-chat-close"), element = ElementId.AUDIT_CLOSE_CHAT)
    }
    // Sits after the Row, so it spans below the whole row.
    HorizontalDivider()
}
