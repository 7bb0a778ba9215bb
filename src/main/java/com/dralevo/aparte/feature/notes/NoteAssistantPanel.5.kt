package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.ReplyBubble
import com.dralevo.aparte.ui.designsystem.UserBubble
import com.dralevo.aparte.ui.designsystem.secondaryClick
import com.dralevo.aparte.ui.designsystem.tracked

// Default copy handler; does nothing.
private fun ChatEntryCardCopy(text: String) = Unit

/**
 * One note exchange: the user's request as a bubble (left out for opening entries), the
 * assistant's reply as a second bubble with its context menu, an optional badge and an
 * optional footer. The card is tagged `note-entry`.
 */
@Composable
fun ChatEntryCard(
	entry: NoteChatEntry,
	onCite: (FoundSource) -> Unit,
	onSuggest: (String) -> Unit,
	onUndoAction: (Int, Int) -> Unit,
	waiting: Boolean = false,
	badge: String? = null,
	onUndo: (() -> Unit)? = null,
	onChoose: (messageIndex: Int, entryIndex: Int, step: Int) -> Unit = { _, _, _ -> },
	markdown: Boolean = false,
	header: (@Composable () -> Unit)? = null,
	footer: (@Composable () -> Unit)? = null,
	onCopy: ((String) -> Unit)? = ::ChatEntryCardCopy,
	plain: Boolean = false,
	formulas: (String) -> ShownReply? = { null },
) {
	val colors = Mac.colors
	val shape = RoundedCornerShape(Radius.bubble)
	var requestMenu by remember { mutableStateOf(false) }
	var replyMenu by remember { mutableStateOf(false) }
	// rememberUpdatedState keeps the newest tracked handler for the secondary-click lambda.
	val openRequestMenu by rememberUpdatedState(tracked(ElementId.CHAT_MESSAGE_MENU) { requestMenu = true })
	val openReplyMenu by rememberUpdatedState(tracked(ElementId.CHAT_MESSAGE_MENU) { replyMenu = true })
	val source = entry.reply?.takeIf { it.isNotBlank() }
	// formulas runs only on a non-blank reply. Its default returns null, which means the plain
	// reply is shown.
	val shown = source?.let(formulas)
	// Blank text counts as no reply: without one, the bubble gets no secondary-click handler and
	// the copy item receives null.
	val reply = (shown?.text ?: entry.reply)?.takeIf { it.isNotBlank() }
	Column(
		modifier = Modifier.fillMaxWidth().testTag("note-entry"),
		verticalArrangement = Arrangement.spacedBy(6.dp),
		horizontalAlignment = Alignment.Start,
	) {
		// Opening entries have no request bubble.
		if (!entry.opening) {
			UserBubble(modifier = Modifier.testTag("note-request")) {
				Label(
					entry.request,
					style = Mac.type.body,
					color = Mac.colors.userBubbleText,
					modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).secondaryClick { openRequestMenu() },
				)
				PointerContextMenu(
					expanded = requestMenu,
					onDismiss = { requestMenu = false },
					items = listOf(ChatContextMenu.copyItem("Copy request", entry.request, onCopy)),
				)
			}
		}
		ReplyBubble(
			modifier = Modifier.testTag("note-reply")
				.then(if (reply != null) Modifier.secondaryClick { openReplyMenu() } else Modifier),
		) {
			header?.invoke()
			// An error replaces the whole reply body, and the notice is handed onUndo as well.
			entry.error?.let { failure -> ErrorNotice(Replies.reason(failure), onUndo, modifier = Modifier.padding(10.dp)) } ?: run {
				// While waiting with no reply yet, a working placeholder fills the bubble. A blank
				// reply with no wait shows nothing.
				val answer = entry.reply?.takeIf { it.isNotBlank() } ?: if (waiting) Replies.working() else null
				if (answer != null) {
					val content = shown ?: ShownReply(text = answer, images = emptyList())
					if (markdown) {
						// The markdown path renders the raw answer, so formatted text and images
						// from formulas are not used here.
						MarkdownText(answer, color = Mac.colors.bubbleText, style = Mac.type.body, inlineLatex = true, modifier = Modifier.padding(10.dp))
					} else {
						ReplyText(content, color = Mac.colors.bubbleText, style = Mac.type.body, modifier = Modifier.padding(10.dp))
					}
					// Tapping a choice reports it through onChoose.
					if (shown?.choices?.isNotEmpty() == true && !waiting) {
						ReplyChoices(shown.choices) { choice -> onChoose(choice.messageIndex, choice.entryIndex, choice.step) }
					}
					if (!waiting) {
						Suggestions(shown?.suggestions ?: emptyList(), onPick = onSuggest)
					}
					// A null proposal makes this comparison false, so the tray appears only for a
					// proposal that exists and is not rejected.
					if (!waiting && entry.proposal?.isRejected == false) {
						ActionTray(entry.reply, entry.proposal) { action -> onUndoAction(action.messageIndex, action.entryIndex) }
					}
				}
			}
			PointerContextMenu(
				expanded = replyMenu,
				onDismiss = { replyMenu = false },
				items = listOfNotNull(
					if (waiting) {
						ChatContextMenu.stopItem { onUndo?.invoke() }
					} else {
						onUndo?.let {
							ChatContextMenu.regenerateItem(enabled = entry.error == null) { it() }
						}
					},
					ChatContextMenu.copyItem("Copy", reply, onCopy),
				),
			)
		}
		// The badge is hidden for empty text and for pending entries.
		if (!badge.isNullOrEmpty() && !entry.pending) {
			Label(
				badge,
				style = Mac.type.caption,
				color = colors.tertiaryLabel,
				modifier = Modifier.padding(start = if (plain) 0.dp else 13.dp).testTag("note-entry-badge"),
				maxLines = 1,
			)
		}
		footer?.invoke()
	}
}
