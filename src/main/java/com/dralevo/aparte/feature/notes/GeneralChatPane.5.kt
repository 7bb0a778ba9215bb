package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * Shows step chips, plus a chip that expands into the sent lines.
 */
@Composable
private fun Steps(entry: NoteChatEntry) {
    // With no steps and nothing sent, nothing is drawn, so no empty column or row takes up space.
    if (entry.steps.isEmpty() && entry.sent.isEmpty()) return
    val c = Mac.colors
    // The sent lines stay hidden until shown; the toggle resets for each entry.
    var open by remember(entry.id) { mutableStateOf(false) }
    val show = tracked(ElementId.SHOW_CHAT_SENT_DATA) { open = true }

    Column(
        Modifier.fillMaxWidth().testTag("general-chat-steps"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            entry.steps.forEach { Chip(it, c.tertiaryLabel, c.fill) }
            // The count chip appears only when there are sent lines. Once the list is open its
            // click becomes null, and nothing here sets open back to false, so the list stays open
            // for that entry. Dark mode uses a stronger tint behind the chip.
            if (entry.sent.isNotEmpty()) Chip(
                text = "sent ${entry.sent.size}",
                tint = c.link,
                bg = if (c.isDark) c.link.copy(alpha = 0.22f) else c.link.copy(alpha = 0.14f),
                onClick = if (open) null else show,
            )
        }
        if (open) {
            // Clip and border share this shape so their corners line up.
            val shape = RoundedCornerShape(8.dp)
            Column(
                Modifier.fillMaxWidth().testTag("general-chat-sent-list")
                    .clip(shape).background(c.textBackground)
                    .border(Mac.contrast.hairline, Mac.contrast.border(c.separator), shape)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                entry.sent.forEach {
                    Label("· $it", style = Mac.type.caption.copy(fontSize = 11.sp, lineHeight = 15.sp), color = c.secondaryLabel)
                }
            }
        }
    }
}
