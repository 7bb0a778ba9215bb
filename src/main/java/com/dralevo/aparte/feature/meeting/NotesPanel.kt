package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.EmptyArt
import com.dralevo.aparte.ui.designsystem.EmptyState
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Motion
import com.dralevo.aparte.ui.designsystem.ToolbarButton

private const val CONTEXT_LINES = 4
private val PREP_MAX_HEIGHT = 320.dp

@Composable
fun NotesPanel(
    state: NotesUiState,
    presenter: NotesPresenter,
    time: (Long) -> String,
    onJump: (Long) -> Unit,
    modifier: Modifier = Modifier,
    onLink: ((String) -> Unit)? = null,
    onCopy: ((String) -> Unit)? = null,
) {
    Column(modifier.testTag("notes-panel").fillMaxSize()) {
        // The Context + Prep sections, then the recorded-notes list below.
        if (state.meetingId != null) {
            ContextSection(state, presenter)
            HorizontalDivider()
            // Prep appears when prep content exists or when `planned` is set, even with no
            // content.
            if (state.prep != null || state.planned) {
                PrepSection(state, presenter, onLink, onCopy)
                HorizontalDivider()
            }
        }
        // The header row: the note count and the add-note button, which is
        // enabled only while there is a meeting.
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(
                NotesStrings.count(state.notes.size),
                Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
                Mac.colors.secondaryLabel,
                Modifier.weight(1f).semantics { heading() },
                maxLines = 1,
            )
            ToolbarButton(
                Glyph.NOTE_ADD,
                NotesStrings.NEW,
                { presenter.startNew() },
                Modifier.testTag("notes-new"),
                size = 24.dp,
                enabled = state.meetingId != null,
                tooltip = NotesStrings.NEW,
                elementId = ElementId.NEW_NOTE,
            )
        }

        val draft = state.draft
        // A new draft in a meeting without notes still takes the list branch, so its card is
        // shown.
        if (state.notes.isEmpty() && draft == null) {
            EmptyState(
                NotesStrings.EMPTY_TITLE,
                NotesStrings.EMPTY_MESSAGE,
                Modifier.weight(1f),
                EmptyArt.NOTES,
            ) {
                ToolbarButton(
                    Glyph.NOTE_ADD,
                    NotesStrings.NEW,
                    { presenter.startNew() },
                    enabled = state.meetingId != null,
                )
            }
        } else {
            // This state is remembered only in this branch, so switching to the empty state
            // discards it and the scroll position starts at the top again.
            val list = rememberLazyListState()
            // Reduce-motion decides whether scroll-to animates or jumps.
            val reduce = Mac.accessibility.reduceMotion
            // Scroll to the highlighted note.
            LaunchedEffect(state.highlight) {
                // A null highlight scrolls nothing. The effect restarts only when the highlight
                // value changes, so setting an equal highlight again does not scroll again.
                val h = state.highlight ?: return@LaunchedEffect
                // A highlighted note that is not in the list gives -1 and is skipped.
                val index = state.notes.indexOfFirst { it.id == h.noteId }
                // A new draft occupies index 0 of the list, so every note sits one row lower and
                // the target index is shifted by one.
                if (index >= 0) Motion.scrollToItem(
                    list,
                    index + (if (draft != null && draft.noteId == null) 1 else 0),
                    reduce,
                )
            }
            // Bring an opened draft into view. The draft occupies the top
            // (index 0) for a new note and its list row for an edited one.
            // Keyed on the request counter.
            LaunchedEffect(draft?.request) {
                // Keyed on the request counter, reopening the same draft still scrolls. An edited
                // note has no leading draft row, so its list index needs no offset.
                val d = draft ?: return@LaunchedEffect
                val index = if (d.noteId != null) {
                    state.notes.indexOfFirst { it.id == d.noteId }
                } else 0
                // This jump ignores reduce-motion and always moves without animation.
                if (index >= 0) list.scrollToItem(index)
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(), list,
                contentPadding = PaddingValues(bottom = 12.dp),
            ) {
                notesList(draft, state, presenter, time, onJump, onLink, onCopy)
            }
        }
    }
}

/**
 * The manual notes list rendered as LazyColumn items. A new draft
 * (`noteId == null`) leads as its own card, an edited note shows its draft
 * card in place, and the other notes follow as activity rows that open for
 * editing on click.
 */
private fun LazyListScope.notesList(
    draft: NoteDraft?,
    state: NotesUiState,
    presenter: NotesPresenter,
    time: (Long) -> String,
    onJump: (Long) -> Unit,
    onLink: ((String) -> Unit)?,
    onCopy: ((String) -> Unit)?,
) {
    if (draft != null && draft.noteId == null) {
        // A fixed key keeps the draft card's item state across recompositions while notes are
        // added or removed.
        item(key = "draft") {
            NoteCard(draft, time, onJump, presenter)
        }
    }
    items(state.notes, key = { it.id }) { note ->
        val isDraft = draft?.noteId == note.id
        if (isDraft) {
            NoteCard(draft!!, time, onJump, presenter)
            // Returning here keeps an edited note from also showing as an activity row.
            return@items
        }
        ActivityRow(
            CaptureRowKind.NOTE,
            note.timeMs,
            note.text,
            note.tags,
            time,
            onJump,
            onRowClick = { presenter.edit(note.id) },
        )
    }
}
