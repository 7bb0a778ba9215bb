package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.tracked

// The footer row under a chat answer: copy, save or open-note buttons and the send count.
@Composable
internal fun Footer(
    entry: NoteChatEntry,
    state: GeneralChatUiState,
    chat: GeneralChat,
    onCopy: ((String) -> Unit)?,
    onOpenNote: (Long) -> Unit,
) {
    val c = Mac.colors
    // A blank reply offers nothing to copy or save.
    val reply = entry.reply?.takeIf { it.isNotBlank() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (reply != null && onCopy != null) {
            // The click lambda is remembered against its inputs so it is rebuilt only when the
            // handler or reply text changes.
            FooterButton(
                Glyph.COPY,
                GeneralChatStrings.COPY,
                "general-chat-copy",
                tracked(ElementId.COPY_CHAT_ANSWER, remember(onCopy, reply) { { onCopy(reply) } }),
            )
        }
        // Read into a local so the else branch can pass it as a non-null Long to onOpenNote.
        val saved = entry.savedNote
        if (reply != null && state.canSave) {
            // Once the entry has a saved note, its save button turns into open-note, so the answer
            // cannot be saved again from this footer.
            if (saved == null) {
                FooterButton(
                    Glyph.NOTE_ADD,
                    GeneralChatStrings.SAVE,
                    "general-chat-save",
                    tracked(ElementId.SAVE_CHAT_ANSWER_AS_NOTE, remember(chat, entry) { { chat.save(entry.id) } }),
                )
            } else {
                FooterButton(
                    Glyph.NOTE,
                    GeneralChatStrings.OPEN_NOTE,
                    "general-chat-open-note",
                    tracked(ElementId.OPEN_CHAT_NOTE, remember(onOpenNote, saved) { { onOpenNote(saved) } }),
                )
            }
        }
        // Takes the spare width so the send count sits at the row's end.
        Spacer(Modifier.weight(1f))
        // A zero count shows nothing.
        if (entry.sends > 0) {
            Label(
                GeneralChatStrings.sends(entry.sends),
                style = Mac.type.caption.copy(fontSize = 11.sp),
                color = c.secondaryLabel,
                maxLines = 1,
            )
        }
    }
}
