package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.ReplyCard

// ---------- Chat card — the reply ----------

/** Copy action menu with a single copy row; open only while [text] is non-null. */
@Composable
private fun CopyMenu(text: String?, onCopy: (String) -> Unit, onDismiss: () -> Unit) {
    // The menu is open exactly while text is non-null, and the copy row reads text again when
    // tapped, so a cleared value copies nothing.
    ActionMenu(
        open = text != null,
        items = listOf(MenuItem(label = NoteStrings.COPY, id = ElementId.COPY_CHAT_MESSAGE,
            glyph = Glyph.COPY) { text?.let(onCopy) }),
        onDismiss = onDismiss,
    )
}

@Composable
private fun ReplyCard(
    entry: NoteChatEntry,
    onUndo: () -> Unit,
    onSuggest: (String) -> Unit,
    onUndoAction: (Int, Int) -> Unit,
    onCite: (FoundSource) -> Unit,
    waiting: Boolean,
    shape: RoundedCornerShape,
    plain: Boolean,
    onChoose: (Int, Int, Int) -> Unit,
    markdown: Boolean,
    header: @Composable () -> Unit,
    formulas: List<String> = emptyList(),
) {
    val c = Mac.colors
    // Markdown entries render as a message bubble and others as plain chat text; both use the same
    // sources and citation callback.
    val renderedText = @Composable {
        if (markdown) MessageBubble(entry.text, isUser = false, citableSources = entry.sources,
            onCite = onCite)
        else ChatText(entry.text, colors = c, citableSources = entry.sources, onCite = onCite)
    }
    // The body is a ColumnScope lambda so the same content can fill either the bare column or the
    // reply bubble.
    val body: @Composable ColumnScope.() -> Unit = {
        header()
        if (entry.formulas.isNotEmpty()) KatexSpans(entry.formulas)
        Text(
            text = entry.text,
            color = ControlInk(waiting),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        entry.suggestedActions?.let {
            // Suggestions can be selected only while the entry has no actions; after that they are
            // shown read-only.
            SuggestedActionsCard(it, interactive = entry.actions == null, onSelect = onSuggest)
        }
        entry.actions?.let {
            UndoPill(onUndo = onUndo)
        }
        entry.undoneActionIndices?.let { undoneIndices ->
            entry.groups?.forEachIndexed { groupIndex, group ->
                val rows: List<Pair<String, Int>> = group.items.mapIndexed { i, item ->
                    item to i
                }.filter { it.second !in undoneIndices }
                // Items keep their position in group.items before filtering, so undone indices
                // match original positions; a group whose items were all undone is skipped.
                if (rows.isNotEmpty()) {
                    ChangedGroup(
                        icon = if (group.created) Icons.Square else Icons.SquareAndPencil,
                        header = group.title.ifEmpty {
                            if (group.created) NoteStrings.CREATED else NoteStrings.EDITED
                        },
                        lines = rows.map { it.first },
                        onUndoItem = { itemIndex ->
                            onUndoAction(groupIndex, itemIndex)
                        },
                    )
                }
            }
        }
        entry.groups?.forEachIndexed { groupIndex, group ->
            if (group.items.isNotEmpty()) {
                // Created groups get no per-item undo callback.
                ChangedGroup(
                    icon = if (group.created) Icons.Square else Icons.SquareAndPencil,
                    header = group.title.ifEmpty {
                        if (group.created) NoteStrings.CREATED else NoteStrings.EDITED
                    },
                    lines = group.items,
                    onUndoItem = if (group.created) null else { itemIndex ->
                        onUndoAction(groupIndex, itemIndex)
                    },
                )
            }
        }
        entry.picks?.let {
            PicksCard(it, formulas, onChoose)
        }
        renderedText()
        if (entry.sources.isNotEmpty()) {
            SourcesFooter(entry.sources, onCite = onCite)
        }
    }
    if (plain) {
        // Plain: bare column without the reply bubble.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), content = body)
    } else {
        // This call has only shape and content, so it resolves to the design-system ReplyCard
        // rather than this function.
        ReplyCard(shape = shape, content = body)
    }
}
