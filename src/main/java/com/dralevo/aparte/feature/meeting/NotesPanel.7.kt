package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.secondaryClick
import com.dralevo.aparte.ui.designsystem.tracked
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView

/**
 * The My-Notes tab of the meeting sidebar — your notes for one meeting.
 *
 * Notes are keyed to the meeting and the transcript moment current when they
 * were written, so panning the list highlights the note nearest the
 * transcript playback position, and each note's timestamp jumps it.
 * Rendering is deliberately quiet: no card borders or
 * list dividers — a timestamp chip and a caption line, like the transcript.
 */
@Composable
fun NotesView(
    items: List<NoteItem>,
    presenter: NotesPresenter,
    time: (Long) -> String,
    onJump: (Long) -> Unit,
    currentMs: Long?,
    pendingJump: MutableState<NoteJump?>,
    onLink: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    // Pending highlight target: the first row compatible with a pending jump
    // — the quote-matching note for quote jumps, otherwise the nearest note.
    // Derived from the items on the spot, so an edit or delete re-targets
    // instead of leaving a stale id highlighted.
    val highlightedId = when (val jump = pendingJump.value) {
        null -> null
        is NoteJump.Moment -> items.minByOrNull { abs((it.anchorMs ?: 0L) - jump.ms) }?.id
        is NoteJump.Quote ->
            items.firstOrNull { it.quote != null && jump.text.contains(it.quote) }?.id
                ?: items.minByOrNull { abs((it.anchorMs ?: 0L) - jump.ms) }?.id
    }

    // The nearest note to the transcript playback position — the one the
    // notes list pans to as the meeting replays.
    val nearestId = if (currentMs == null) {
        null
    } else {
        // This uses the same distance rule as the highlight, so unanchored notes again behave as
        // if written at 0 ms.
        items.minByOrNull { abs((it.anchorMs ?: 0L) - currentMs) }?.id
    }

    val contentSemantics = "notes-content"
    // The empty presenter takes the whole box and centres its placeholder. Every other presenter
    // fills only the width, so the list starts at the top.
    val align = when (presenter) {
        NotesPresenter.None -> Alignment.Center
        else -> null
    }
    var modifier = Modifier.testTag(contentSemantics)
    modifier = if (align != null) modifier.fillMaxSize() else modifier.fillMaxWidth()

    Box(modifier = modifier, contentAlignment = align ?: Alignment.TopStart) {
        when (presenter) {
            NotesPresenter.None -> EmptyState()
            else -> {
                val state = rememberLazyListState()
                /**
                 * Pan to the note the transcript just reached — unless the
                 * user is jumping somewhere (`pendingJump` then owns the
                 * scroll, exactly one scroll per gesture) or is past the
                 * note recording it (never yank a writer off the note they
                 * are appending to).
                 */
                val nearestIndex = items.indexOfFirst { it.id == nearestId }
                val pending = pendingJump.value
                val activeIndex =
                    if (nearestIndex < 1 || pending != null || state.isScrolledPast(nearestIndex)) {
                        null
                    } else {
                        nearestIndex
                    }

                LazyColumn(
                    state = state,
                    modifier = Modifier
                        .testTag("notes-list")
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Keying rows by note id keeps per-row state, such as an open menu, with its
                    // note when rows are inserted or removed. LazyColumn requires these keys to be
                    // unique, so two notes sharing an id would fail here.
                    items(items, key = { it.id }) { note ->
                        NoteRow(
                            note = note,
                            presenter = presenter,
                            time = time,
                            onJump = onJump,
                            highlighted = note.id == highlightedId,
                            onLink = onLink,
                            onCopy = onCopy,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun NoteRow(
    note: NoteItem,
    presenter: NotesPresenter,
    time: (Long) -> String,
    onJump: (Long) -> Unit,
    highlighted: Boolean,
    onLink: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    val c = Mac.colors
    // The menu flag is per row. The ellipsis button and a secondary click both set it, and
    // dismissing the menu clears it.
    var open by remember { mutableStateOf(false) }
    // A note with no anchor gets no timestamp chip. The accessibility label then receives a null
    // time.
    val at = note.anchorMs?.let(time)
    val items = listOf(
        MenuItem(NotesStrings.EDIT, id = ElementId.EDIT_NOTE,
            onSelect = { presenter.startEdit(note.id) }),
        MenuItem(NotesStrings.DELETE_MENU, divider = true, destructive = true, id = ElementId.DELETE_NOTE,
            onSelect = { presenter.askDelete(note.id) })
    )
    Column(
        modifier = Modifier
            .testTag(if (highlighted) "note-highlight" else "note")
            .accessibilityGroup(NotesStrings.note(at, note.text))
            .fillMaxWidth()
            .background(if (highlighted) c.accent.copy(alpha = 0.10f) else c.textBackground)
            .secondaryClick(tracked(ElementId.OPEN_CONTEXT_MENU) { open = true })
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (at != null) {
                // The chip is clickable only when the note has a jump target. Without one it stays
                // a plain secondary-coloured caption with no button role.
                val jump = note.jumpTo
                Label(
                    AssistantStrings.cite(at),
                    Mac.type.caption,
                    if (jump != null) c.accent else c.secondaryLabel,
                    modifier = Modifier
                        .testTag("note-chip")
                        .focusRing(RoundedCornerShape(4.dp))
                        .then(
                            if (jump != null) Modifier.clickable(
                                role = Role.Button,
                                onClick = tracked(ElementId.JUMP_TO_MOMENT) { onJump(jump) }
                            ).semantics { contentDescription = at } else Modifier
                        ),
                    maxLines = 1
                )
            }
            // The weighted spacer takes the remaining width, which pins the options button to the
            // trailing edge even when there is no chip.
            Spacer(Modifier.weight(1f))
            Box(Modifier) {
                ToolbarButton(Glyph.ELLIPSIS, NotesStrings.OPTIONS, { open = true },
                    size = 22.dp, telemetryId = ElementId.NOTE_OPTIONS)
                ActionMenu(
                    expanded = open,
                    items = items,
                    onDismiss = { open = false })
            }
        }
        // A quoted excerpt, when present, sits between the header row and the note body.
        note.quote?.let { Quote(it) }
        Box(Modifier.padding(end = 8.dp)) {
            PlainMarkdownView(note.text, onLink, onCopy)
        }
    }
}
