package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.LocalBubbleLabel
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.Selectable

/**
 * Null by default, so rows outside a provider get no copy entries.
 */
private val LocalConversationCopy = compositionLocalOf<ConversationCopy?> { null }

@Composable
private fun SentenceLine(
    sentence: LiveSentence,
    editor: SentenceEditor,
    menu: List<MenuItem>,
    focusRequest: Long?,
    reveal: (suspend (LayoutCoordinates) -> Unit)?,
    highlighted: Boolean,
) {
    val colors = Mac.colors
    val accessibility = Mac.accessibility
    val copier = LocalConversationCopy.current
    val own = SelectionText.sentence(sentence)

    // Whether this row's overflow menu is open.
    val open = remember { mutableStateOf(false) }
    // The current selection on this row, offered by the copy menu.
    val selected = remember { mutableStateOf<String?>(null) }

    // The menu is offered when there are row actions, or when a copier exists and the sentence has
    // text to copy.
    val hasMenu = menu.isNotEmpty() || (copier != null && own.isNotEmpty())
    val contextMenu = copyMenu(copier, selected.value, MeetingStrings.COPY_SENTENCE, own, false, menu)

    // Brings the row into view whenever a new focus request arrives.
    val rowBringIntoView = remember { BringIntoViewRequester() }
    var rowCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    LaunchedEffect(focusRequest) {
        // A null request means nothing to focus. The effect restarts only when the value changes,
        // so repeating the same value does not scroll again.
        if (focusRequest == null) return@LaunchedEffect
        if (accessibility.reduceMotion && reveal != null) {
            // Wait a frame so the row's coordinates are current, then let the
            // caller reveal it without the animated scroll.
            withFrameNanos {}
            // If the row has not been positioned yet, nothing is revealed for this request.
            rowCoordinates?.let { reveal(it) }
        } else {
            rowBringIntoView.bringIntoView()
        }
    }

    // Inside a bubble, the tail takes the bubble's label colour at reduced alpha.
    val bubbleLabel = LocalBubbleLabel.current
    val tailColor = bubbleLabel?.copy(alpha = 0.7f) ?: colors.tertiaryLabel
    val committed = sentence.text
    val live = sentence.caption
    val tail = sentence.tail
    val strip = accessibility.differentiateWithoutColor
    // The annotated line is rebuilt only when one of these four keys changes. Otherwise the
    // remembered value is reused across recompositions.
    val line = remember(committed, live, tail, strip) {
        val sentenceKey = SelectionText.sentenceKey(sentence)
        Selectable.text(sentenceKey, buildAnnotatedString {
            // A single run, so the confirmed text, the stable caption and the
            // live tail read as one sentence rather than three paragraphs.
            append(listOf(committed, live).filter { it.isNotBlank() }.joinToString(" "))
            // The still-forming tail is muted; without colour differentiation an
            // ellipsis marks it as well.
            if (tail.isNotBlank()) {
                // The builder's length is non-zero only when the committed text or the caption
                // produced something, so the tail never starts with a space. For example, "Hi" +
                // "" + "there" gives "Hi there", and "" + "" + "there" gives "there".
                if (length > 0) append(" ")
                withStyle(SpanStyle(color = tailColor)) {
                    append(tail)
                    if (strip) append("\u2026")
                }
            }
        })
    }

    // A draft applies only to the row whose key matches. Every other row keeps its normal display.
    val editing = editor.draft?.takeIf { it.key == sentence.key }

    Box(
        modifier = Modifier
            .bringIntoViewRequester(rowBringIntoView)
            .onGloballyPositioned { rowCoordinates = it },
        contentAlignment = Alignment.TopStart,
    ) {
        if (editing != null) {
            SentenceEditField(editing, editor::save, editor::cancel)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                    // Only a final sentence is selectable.
                    SelectableIf(enabled = sentence.final) {
                        Sentence(
                            sentence = sentence,
                            line = line,
                            selected = highlighted,
                            modifier = Modifier.weight(1f, fill = false),
                            onContextMenu = if (hasMenu) {
                                { open.value = true }
                            } else {
                                null
                            },
                            onSelection = { selection ->
                                selected.value = if (copier != null) selection else null
                            },
                        )
                    }
                    EditedMark(sentence)
                }
                SentenceStatus(sentence.key, editor)
            }
        }

        ActionMenu(open.value, contextMenu, { open.value = false })
    }
}
