package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Tooltip
import com.dralevo.aparte.ui.designsystem.replyFill

// This file shows part of the notes assistant panel: the body of the reply card for one chat entry.
// It lays out the text, formulas, suggestions, citations, actions, problems, error and undo controls.
// Members used here and declared in other parts:
//   fun ChatSuggestion(text: String, background: Color, element: ElementId, modifier: Modifier?, onClick: () -> Unit)
//   fun Choices(action: NoteAction, onChoose: (Int) -> Unit)
//   fun Citation(citation: NoteCitation, onCite: (FoundSource) -> Unit, grouped: Boolean)
//   fun replyCardText(entry: NoteChatEntry, c: MacPalette, markdown: Boolean)
//   fun replyCardChoice(onChoose: (String, Int, Int) -> Unit, entry: NoteChatEntry, index: Int, choice: Int)
@Composable
internal fun ColumnScope.replyCardContent(
    header: (@Composable () -> Unit)?,
    formulas: List<String>,
    entry: NoteChatEntry,
    waiting: Boolean,
    plain: Boolean,
    c: MacPalette,
    onUndo: (() -> Unit)?,
    markdown: Boolean,
    onSuggest: (String) -> Unit,
    onCite: (FoundSource) -> Unit,
    onChoose: (String, Int, Int) -> Unit,
    onUndoAction: (String, Int) -> Unit,
) {
    header?.let { it() }
    val reply: @Composable () -> Unit = { replyCardText(entry, c, markdown) }
    // The formulas tooltip wraps the reply only once the entry is no longer pending. The formulas
    // are joined with a middle dot, so ["a", "b"] shows as "a · b".
    if (formulas.isNotEmpty() && !entry.pending) {
        Tooltip(formulas.joinToString(" \u00b7 "), Modifier.testTag("note-reply-formulas")) { reply() }
    } else reply()
    // Suggestions appear only while waiting is true. With no suggestions, this column stays empty
    // but its top padding remains.
    if (waiting) Column(
        Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (suggestion in entry.suggestions) {
            ChatSuggestion(
                text = suggestion,
                background = c.textBackground,
                element = ElementId.NOTE_SUGGESTION,
                onClick = { onSuggest(suggestion) },
            )
        }
    }
    // In plain mode, citations are grouped under a Sources heading inside one rounded card.
    // Otherwise each citation is drawn on its own, ungrouped.
    if (entry.citations.isNotEmpty() && plain) {
        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Label(
                NoteStrings.SOURCES,
                Mac.type.sectionTitle,
                c.secondaryLabel,
                Modifier.padding(start = 14.dp).testTag("note-entry-sources"),
                1,
            )
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.card + 2.dp))
                    .background(replyFill()),
            ) {
                entry.citations.forEachIndexed { i, citation ->
                    if (i > 0) HorizontalDivider()
                    Citation(citation, onCite, grouped = true)
                }
            }
        }
    } else if (entry.citations.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            entry.citations.forEach { Citation(it, onCite) }
        }
    }
    for (i in entry.actions.indices) {
        val action = entry.actions[i]
        // The choices are drawn above the result line. The choice callback gets the action's index
        // in entry.actions, so that order must stay stable.
        if (action.choices.isNotEmpty()) Choices(action) { replyCardChoice(onChoose, entry, i, it) }
        // An action with choices shows no result line until one is picked. An action without
        // choices never waits.
        val needsChoice = action.choices.isNotEmpty() && action.picked == null
        if (needsChoice) {
            // Still waiting for a choice: no result line yet.
        } else if (action.failed) {
            // A failed action shows only a warning with its label and offers no undo.
            StatusText(StatusKind.WARNING, action.label, Mac.type.caption, Modifier.testTag("note-action"))
        } else {
            Row(
                Modifier.testTag("note-action"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphIcon(Glyph.CHECK, c.green, size = 11.dp)
                Label(action.label, Mac.type.caption, c.green)
            }
            // Undone takes precedence over undoable, so an action can't be undone twice from here.
            if (action.undone) {
                Label(NoteStrings.UNDONE, Mac.type.caption, c.secondaryLabel)
            } else if (action.undoable) {
                // The tag carries the index so that several undo buttons in one entry stay
                // distinct.
                Box(Modifier.testTag(NoteTags.undoAction(i))) {
                    PushButton(
                        NoteStrings.UNDO,
                        { onUndoAction(entry.id, i) },
                        element = ElementId.UNDO_CHAT_EDIT,
                        glyph = Glyph.UNDO,
                    )
                }
            }
        }
    }
    entry.problems.forEach { StatusText(StatusKind.WARNING, it, Mac.type.caption) }
    entry.error?.let { StatusText(StatusKind.ERROR, it, Mac.type.caption) }
    // Once the entry is undone, the "changed" line gives way to the "undone" label below.
    if (entry.changed && !entry.undone) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.CHECK, c.green, size = 11.dp)
            Label(NoteStrings.CHANGED, Mac.type.caption, c.green)
        }
    }
    if (entry.undone) Label(NoteStrings.UNDONE, Mac.type.caption, c.secondaryLabel)
    // The note-level undo button depends only on the caller passing onUndo, not on this entry's
    // flags.
    if (onUndo != null) {
        Box(Modifier.testTag("note-undo")) {
            PushButton(
                NoteStrings.UNDO,
                onUndo,
                element = ElementId.UNDO_NOTE_AI_CHANGE,
                glyph = Glyph.UNDO,
            )
        }
    }
}
