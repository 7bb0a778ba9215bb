package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.ui.designsystem.ChatBubbles
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView
import com.dralevo.aparte.ui.designsystem.secondaryClick

/**
 * The content of a user's request bubble: the request text, the attached files (when there
 * are any) and the copy menu for the request.
 */
@Composable
private fun ColumnScope.UserBubbleContent(
    entry: NoteChatEntry,
    openRequestMenu: State<() -> Unit>,
    onCopy: (String) -> Unit,
    requestMenu: MutableState<Boolean>,
) {
    Label(
        text = entry.request,
        style = Mac.type.body.copy(lineHeight = (Mac.type.body.lineHeight.value + 2).sp),
        color = ChatBubbles.label,
        modifier =
            Modifier
                // A secondary click opens the request menu.
                .secondaryClick { openRequestMenu.value() },
    )
    // With no files, no row is added, so its spacing takes no room.
    if (entry.files.isNotEmpty()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            entry.files.forEach { file ->
                Label(text = file, style = Mac.type.caption, color = ChatBubbles.label)
            }
        }
    }
    // The menu only gets text while it is open.
    CopyMenu(entry.request.takeIf { requestMenu.value }, onCopy) { requestMenu.value = false }
}

// MARK: - Reply (bubble + structured card)

/**
 * The content of a reply bubble: the reply card (showing [shown]'s text and formulas in place
 * of the entry's own when there is one) and the copy menu for the reply.
 */
@Composable
private fun ReplyBubbleContent(
    shown: ShownReply?,
    entry: NoteChatEntry,
    onUndo: () -> Unit,
    onSuggest: (String) -> Unit,
    onUndoAction: (String, String) -> Unit,
    onCite: (String) -> Unit,
    waiting: Boolean,
    shape: RoundedCornerShape,
    plain: Boolean,
    onChoose: (String, Int, Int) -> Unit,
    markdown: Boolean,
    header: @Composable () -> Unit,
    reply: String?,
    onCopy: (String) -> Unit,
    replyMenu: MutableState<Boolean>,
) {
    ReplyCard(
        shown?.let { entry.copy(reply = it.text) } ?: entry,
        onUndo,
        onSuggest,
        onUndoAction,
        onCite,
        waiting,
        shape,
        plain,
        onChoose,
        markdown,
        header,
        shown?.formulas ?: emptyList(),
    )
    // A null reply gives the menu no text even while it is open. Dismissing clears the flag.
    CopyMenu(reply?.takeIf { replyMenu.value }, onCopy) { replyMenu.value = false }
}

/**
 * A reply body: a placeholder while the reply is generating, otherwise the reply text, as
 * markdown or as a plain label. A blank reply shows nothing.
 */
@Composable
private fun ReplyBody(
    entry: NoteChatEntry,
    c: MacPalette,
    markdown: Boolean,
) {
    // The pending check comes first, so a generating entry shows the placeholder even if it
    // already holds reply text.
    when {
        entry.pending -> {
            Label(NoteStrings.GENERATING, Mac.type.body, c.secondaryLabel)
        }

        // A null or blank reply falls through to the empty branch, and this check also lets the
        // branches use the reply as a non-null String.
        !entry.reply.isNullOrBlank() -> {
            if (markdown) {
                // Both branches use the same test tag, so tests find the reply text in either
                // mode.
                PlainMarkdownView(entry.reply, null, null, Modifier.testTag("note-reply-text"))
            } else {
                Label(
                    text = entry.reply,
                    style = Mac.type.body.copy(lineHeight = 19.sp),
                    color = c.label,
                    modifier = Modifier.testTag("note-reply-text"),
                )
            }
        }

        else -> {}
    }
}

/** Shows the reply card's [text] slot. */
@Composable
private fun ReplyContent(text: @Composable () -> Unit) {
    text()
}

/** Option [choice] of answer block [index] on [entry] was picked. */
private fun ReplyChoice(
    onChoose: (String, Int, Int) -> Unit,
    entry: NoteChatEntry,
    index: Int,
    choice: Int,
) {
    onChoose(entry.id, index, choice)
}
