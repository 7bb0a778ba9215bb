/*
 * Renders a meeting's notes panel. When there is a meeting, it shows a context section and, if
 * needed, a prep section. Below them come a header with the note count and an add button, then
 * either an empty state or a lazy list of notes with inline editors. Every user action goes to
 * NotesPresenter, and the composables read only NotesUiState, so saves, edits and deletions come
 * back as new state. A draft with a null noteId sits above the notes, while a draft with an id
 * replaces that note's row, and the scroll effects adjust their indices for this. The delete
 * confirmation is drawn separately by NoteSheets whenever state.deleting is set.
 */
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
import com.dralevo.aparte.ui.designsystem.Scrim
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.dralevo.aparte.ui.designsystem.TextArea
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.dralevo.aparte.core.storage.MeetingNotes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.Role
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.secondaryClick
import com.dralevo.aparte.ui.designsystem.tracked
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView
import com.dralevo.aparte.ui.designsystem.Heading
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontStyle

/**
 * The collapsed context text shows at most this many lines, and the More/Less button appears only
 * when the text is cut off at this limit.
 */
private const val CONTEXT_LINES = 4
/**
 * Caps the prep section's height, so longer prep scrolls inside the section instead of pushing the
 * notes list down.
 */
private val PREP_MAX_HEIGHT = 320.dp

/**
 * Top-level panel. The time callback formats millisecond offsets into display strings, onJump
 * receives a note's jumpTo value, and onLink and onCopy are passed through to the markdown views
 * and may be null.
 */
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
            // A planned meeting with no prep text still shows the section, so the user sees the
            // empty-prep label and the hint.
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
            // The weight(1f) pushes the add button to the row's end, and the heading semantics let
            // screen readers navigate to the list by its count.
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
                element = ElementId.NEW_NOTE,
            )
        }

        // Reads the draft once so the empty check, both scroll effects and the list builder all
        // see the same draft during this composition.
        val draft = state.draft
        // The empty state appears only when there are no notes and no open draft, so opening a new
        // draft on an empty meeting switches to the list and shows its editor.
        if (state.notes.isEmpty() && draft == null) {
            EmptyState(
                NotesStrings.EMPTY_TITLE,
                NotesStrings.EMPTY_MESSAGE,
                Modifier.weight(1f),
                EmptyArt.NOTES,
            ) {
                // Repeats the header's add action, also disabled without a meeting.
                ToolbarButton(
                    Glyph.NOTE_ADD,
                    NotesStrings.NEW,
                    { presenter.startNew() },
                    enabled = state.meetingId != null,
                )
            }
        } else {
            // This one list state is shared by both scroll effects and the LazyColumn, so the
            // effects move the visible list.
            val list = rememberLazyListState()
            // Reduce-motion decides whether scroll-to animates or jumps.
            val reduce = Mac.accessibility.reduceMotion
            // Scroll to the highlighted note.
            LaunchedEffect(state.highlight) {
                // A null highlight does nothing. The effect reruns only when the highlight value
                // changes.
                val h = state.highlight ?: return@LaunchedEffect
                // If the highlighted note is not in the list, the index is -1 and no scroll
                // happens.
                val index = state.notes.indexOfFirst { it.id == h.noteId }
                // A new draft occupies index 0, so every note row shifts down by one. For example,
                // a highlighted third note (index 2) with a new draft open scrolls to item 3.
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
                // Keyed on draft?.request, so reopening an editor with a new request scrolls it
                // into view again, even for the same note.
                val d = draft ?: return@LaunchedEffect
                // An edited note's editor replaces its row, and no leading draft item exists in
                // that case, so its notes index is also its list index. An edited id missing from
                // notes gives -1 and no scroll.
                val index = if (d.noteId != null) {
                    state.notes.indexOfFirst { it.id == d.noteId }
                } else 0
                // Jumps directly with the list state rather than going through Motion, so this
                // scroll does not consult the reduce-motion setting.
                if (index >= 0) list.scrollToItem(index)
            }
            // The weight(1f) gives the list all the height left below the header and the sections
            // above it.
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
 * (`noteId == null`) leads as its own editor, an edited note shows its editor
 * in place, and the other notes follow as rows.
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
    // The leading editor gets its own key, so opening or closing a new draft inserts or removes
    // one item without changing the note rows' keys.
    if (draft != null && draft.noteId == null) {
        item(key = "draft") {
            NoteEditor(draft, presenter, time)
        }
    }
    // Rows are keyed by note id, so swapping a row for its editor keeps the same list slot and
    // scroll position.
    items(state.notes, key = { it.id }) { note ->
        // The note being edited shows its editor in place of the row.
        if (draft != null && draft.noteId == note.id) {
            NoteEditor(draft, presenter, time)
        } else {
            // A row is highlighted only when its id equals state.highlight's noteId.
            NoteRow(
                note,
                presenter,
                time,
                onJump,
                state.highlight?.noteId == note.id,
                onLink,
                onCopy,
            )
        }
    }
}

// Draws the delete confirmation behind a scrim only while a note deletion is pending.
@Composable
internal fun NoteSheets(
    state: NotesUiState,
    presenter: NotesPresenter,
) {
    // Composes nothing while no deletion is pending, so the scrim and sheet appear only between
    // askDelete and a cancel or confirm.
    if (state.deleting == null) return
    Scrim { DeleteNoteTracked(presenter) }
}

// Context row of the notes panel: its title, the expandable text, and the
// edit and add controls.
@Composable
private fun ContextSection(state: NotesUiState, presenter: NotesPresenter) {
    // Its editing, display and locked branches are chosen from editingContext, the context text
    // and contextEditable, in that order.
    val c = Mac.colors
    Column(
        modifier = Modifier
            .testTag("notes-context")
            .accessibilityGroup(NotesStrings.CONTEXT)
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Label(
            NotesStrings.CONTEXT,
            Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            c.secondaryLabel,
            Modifier.contextHeading(),
            1,
        )
        val context = state.context
        // Editing takes precedence over display. A missing context seeds the editor with an empty
        // string.
        if (state.editingContext) {
            ContextEditor(context ?: "", presenter)
        } else if (context != null) {
            // expanded resets when the meeting changes, and overflows is recomputed whenever the
            // context text changes, so a new text starts collapsed with a fresh measurement.
            var expanded by remember(state.meetingId) { mutableStateOf(false) }
            var overflows by remember(context) { mutableStateOf(false) }
            // Once the text is expanded, its full layout never overflows. Skipping the update then
            // keeps the collapsed answer, so Less stays available and More reappears after
            // collapsing.
            BasicText(
                context,
                style = Mac.type.callout.copy(color = c.label),
                // Remember whether the collapsed text was cut off, so More/Less is only offered when needed.
                onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
                overflow = TextOverflow.Ellipsis,
                maxLines = if (expanded) Int.MAX_VALUE else CONTEXT_LINES,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button shows while expanded even if overflows were false, so the user can
                // always collapse again.
                if (overflows || expanded) {
                    PushButton(
                        if (expanded) NotesStrings.LESS else NotesStrings.MORE,
                        { expanded = !expanded },
                        element = ElementId.EXPAND_CONTEXT,
                    )
                }
                // Editing existing context is offered only while the presenter's state allows it.
                if (state.contextEditable) {
                    PushButton(
                        NotesStrings.EDIT,
                        presenter::editContext,
                        element = ElementId.EDIT_CONTEXT,
                    )
                }
            }
        } else if (state.contextEditable) {
            // There is no context yet but it is editable, so only an add button is shown.
            PushButton(
                NotesStrings.CONTEXT_ADD,
                presenter::editContext,
                element = ElementId.ADD_CONTEXT,
            )
        } else {
            // There is no context and it cannot be edited, so a placeholder label is shown.
            Label(NotesStrings.CONTEXT_NONE, Mac.type.callout, c.secondaryLabel)
        }
        // The locked caption appears whenever the context is not editable, including below
        // existing text.
        if (!state.contextEditable && !state.editingContext) {
            Label(NotesStrings.CONTEXT_LOCKED, Mac.type.caption, c.tertiaryLabel)
        }
    }
}

// Marks the prep label as a heading for accessibility.
private fun prepLabelSemantics(semantics: SemanticsPropertyReceiver) {
    // Replaces the label's spoken text with PrepStrings.PREP and marks it as a heading, so screen
    // readers can navigate to the section.
    semantics.contentDescription = PrepStrings.PREP
    semantics.heading()
}

// -- Prep scrollbox -----------------------------------------------------------

@Composable
private fun PrepSection(
    state: NotesUiState,
    presenter: NotesPresenter,
    onLink: ((String) -> Unit)?,
    onCopy: ((String) -> Unit)?,
) {
    val m = Mac
    val c = m.colors
    val prompt = state.prep

    // heightIn is applied before verticalScroll, so the section takes at most PREP_MAX_HEIGHT and
    // its content scrolls inside it. The padding is inside the scroll, so it scrolls with the
    // content.
    Column(
        modifier = Modifier
            .testTag("notes-prep")
            .accessibilityGroup(PrepStrings.PREP)
            .fillMaxWidth()
            .heightIn(max = PREP_MAX_HEIGHT)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Label(
            text = PrepStrings.PREP,
            style = m.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = c.secondaryLabel,
            modifier = Modifier.semantics { prepLabelSemantics(this) },
            1,
        )
        // editingPrep is checked first, so the editor opens even when there is no prep text yet.
        when {
            // Editing replaces the rendered prep with an editor seeded from the current text.
            state.editingPrep -> PrepEditor(initial = prompt ?: "", presenter = presenter)
            // The edit action is passed into PrepBlock's extra slot, so it renders inside the
            // block rather than in this column.
            prompt != null ->
                PrepBlock(
                    prep = prompt,
                    onLink = onLink,
                    onCopy = onCopy,
                    extra = { PrepEditAction(state, presenter) },
                )
            else -> Label(
                text = PrepStrings.PREP_NONE,
                style = m.type.callout,
                color = c.secondaryLabel,
            )
        }
        // The hint is shown in every branch, including while editing.
        Label(
            text = PrepStrings.PREP_HINT,
            style = m.type.caption,
            color = c.tertiaryLabel,
        )
    }
}

/** The preparation notes editor. */
@Composable
private fun PrepEditor(
    initial: String,
    presenter: NotesPresenter,
) {
    // The text is seeded only once from initial, so later prep updates do not overwrite typing.
    // The editor leaves composition when editing ends, so the next open seeds it again.
    var text by remember { mutableStateOf(initial) }
    // The lambda reads the delegated text when it runs, so remembering it per presenter still
    // saves the latest typed value.
    val save = remember(presenter) { { presenter.savePrep(text) } }
    Column(
        modifier = Modifier.testTag("notes-prep-editor"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Submit and cancel from the field call the same handlers as the buttons below. Prep
        // allows up to 8000 characters, twice the note and context limits.
        TextArea(
            value = text,
            onValueChange = { text = it },
            onSubmit = save,
            onCancel = presenter::cancelPrep,
            maxLength = 8000,
            modifier = Modifier.fillMaxWidth(),
            placeholder = PrepStrings.PREP_FIELD,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            PushButton(
                text = NotesStrings.CANCEL,
                onClick = presenter::cancelPrep,
                element = ElementId.CANCEL,
            )
            // Unlike the note editor, this save button is never disabled, so blank prep text can
            // be submitted.
            PushButton(
                text = NotesStrings.SAVE,
                onClick = save,
                prominent = true,
                element = ElementId.SAVE_PREP,
            )
        }
    }
}

// Editor for a single note: the optional anchor citation and quote, the note field,
// and the cancel and save buttons.
@Composable
private fun NoteEditor(
    draft: NoteDraft,
    presenter: NotesPresenter,
    time: (Long) -> String,
) {
    // Keyed on draft.request, so each new request resets the field to the draft's text, while
    // ordinary recompositions keep what was typed.
    val text =
        remember(draft.request) { mutableStateOf(draft.text) }
    val focus =
        remember { FocusRequester() }
    // Keyed on the request counter, so focus is requested again each time the presenter opens or
    // reopens this draft.
    LaunchedEffect(draft.request) {
        // Wait one frame so the field is attached before it takes focus.
        withFrameNanos { }
        // A focus request that throws, for example because the requester is not attached yet, is
        // swallowed instead of crashing the composition.
        runCatching { focus.requestFocus() }
    }
    // Re-created only when the text state object changes, which happens on a new request. It reads
    // text.value when clicked.
    val save: () -> Unit =
        remember(presenter, text) {
            {
                presenter.save(text.value)
            }
        }
    val cancel =
        remember(presenter) {
            presenter::cancel
        }
    Column(
        Modifier
            .testTag("note-editor")
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The citation shows the anchor's millisecond offset as formatted by the panel's time
        // callback.
        draft.anchor?.let { anchor ->
            Label(
                AssistantStrings.cite(time(anchor.ms)),
                Mac.type.caption,
                Mac.colors.secondaryLabel,
                maxLines = 1,
            )
            // MeetingNotes.quote may return null, in which case the raw selected text is shown
            // instead.
            anchor.quote?.let { selected ->
                Quote(MeetingNotes.quote(selected) ?: selected)
            }
        }
        val current =
            text.value
        // Notes are limited to 4000 characters.
        TextArea(
            value = current,
            onValueChange = { text.value = it },
            onSubmit = save,
            onCancel = cancel,
            maxLength = 4000,
            modifier = Modifier.fillMaxWidth(),
            focusRequester = focus,
            description = NotesStrings.FIELD,
            placeholder = NotesStrings.PLACEHOLDER,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            PushButton(
                text = NotesStrings.CANCEL,
                onClick = cancel,
                element = ElementId.CANCEL,
            )
            // Blank or whitespace-only text disables the save button.
            PushButton(
                text = NotesStrings.SAVE,
                onClick = save,
                prominent = true,
                enabled = text.value.isNotBlank(),
                element = ElementId.SAVE_NOTE,
            )
        }
    }
}

/**
 * Public row for a saved note: an optional time chip that can jump, an options menu, an optional
 * quote and the note's markdown text. Both the ellipsis button and a secondary click open the same
 * menu through the local open flag.
 */
@Composable
fun NoteRow(
    note: NoteItem,
    presenter: NotesPresenter,
    time: (Long) -> String,
    onJump: (Long) -> Unit,
    highlighted: Boolean,
    onLink: ((String) -> Unit)?,
    onCopy: ((String) -> Unit)?,
) {
    val c = Mac.colors
    var open by remember { mutableStateOf(false) }
    // at is null when the note has no anchor, and then the time chip is omitted.
    val at = note.anchorMs?.let(time)
    // Edit and delete go straight to the presenter. Delete only asks for confirmation, and the
    // sheet from NoteSheets then confirms or cancels it.
    val items = listOf(
        MenuItem(NotesStrings.EDIT, element = ElementId.EDIT_NOTE,
            onClick = { presenter.startEdit(note.id) }),
        MenuItem(NotesStrings.DELETE_MENU, separated = true, destructive = true, element = ElementId.DELETE_NOTE,
            onClick = { presenter.askDelete(note.id) })
    )
    // The background comes before the padding, so the 10% accent tint of a highlighted row covers
    // the padded area as well.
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
                // A note can have an anchor time without a jumpTo target. Its chip is then plain
                // secondary text with no click action or jump description.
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
                            ).jumpDescription(at) else Modifier
                        ),
                    maxLines = 1
                )
            }
            // The spacer keeps the options button at the row's end even when there is no chip.
            Spacer(Modifier.weight(1f))
            // The Box gives the menu the button's position as its anchor.
            Box(Modifier) {
                ToolbarButton(Glyph.ELLIPSIS, NotesStrings.OPTIONS, { open = true },
                    size = 22.dp, element = ElementId.NOTE_OPTIONS)
                ActionMenu(
                    open = open,
                    items = items,
                    onDismiss = { open = false })
            }
        }
        // The stored quote is shown as it is, without the MeetingNotes.quote transform the editor
        // applies.
        note.quote?.let { Quote(it) }
        Box(Modifier.padding(end = 8.dp)) {
            // The end padding keeps the text clear of the row's right edge, where only 6dp of row
            // padding remains.
            PlainMarkdownView(note.text, onLink, onCopy)
        }
    }
}

/** Body of the delete-confirmation sheet. */
@Composable
private fun DeleteSheetContent(presenter: NotesPresenter) {
    Heading(NotesStrings.DELETE_TITLE, Mac.type.headline)
    Label(NotesStrings.DELETE_BODY, Mac.type.body, Mac.colors.secondaryLabel)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel and confirm both end the pending deletion through the presenter, which clears
        // state.deleting and so removes the sheet.
        PushButton(NotesStrings.CANCEL, onClick = presenter::cancelDelete, element = ElementId.CANCEL)
        PushButton(
            NotesStrings.DELETE_CONFIRM,
            onClick = presenter::confirmDelete,
            prominent = true,
            destructive = true,
            element = ElementId.DELETE_NOTE,
        )
    }
}

// The sheet body, DeleteSheetContent(presenter), is declared elsewhere in this file.
@Composable
private fun DeleteNoteSheet(presenter: NotesPresenter) {
    // Dismissing the sheet any other way counts as a cancel, so the note is kept.
    Sheet(
        title = NotesStrings.DELETE_TITLE,
        onDismiss = remember(presenter) { presenter::cancelDelete },
        modifier = Modifier.testTag("note-delete"),
    ) {
        DeleteSheetContent(presenter)
    }
}

@Composable
private fun DeleteNoteTracked(presenter: NotesPresenter) {
    // Wraps the sheet in TrackedSheet with the DELETE_NOTE element id.
    TrackedSheet(element = ElementId.DELETE_NOTE) { DeleteNoteSheet(presenter) }
}

/**
 * Used by the context title label so screen readers treat it as a section heading.
 */
private fun Modifier.contextHeading() = semantics { heading() }

// Overflow is only tracked while the context text is collapsed.
private fun onContextTextLayout(
    expanded: MutableState<Boolean>,
    overflows: MutableState<Boolean>,
    result: TextLayoutResult,
) {
    if (!expanded.value) {
        overflows.value = result.hasVisualOverflow
    }
}

private fun Modifier.prepHeading() = semantics { heading() }

// Edit action in the prep block's header row, shown only while the context is editable.
@Composable
private fun RowScope.PrepEditAction(state: NotesUiState, presenter: NotesPresenter) {
    if (state.contextEditable) {
        PushButton(
            text = NotesStrings.EDIT,
            onClick = remember(presenter) { presenter::editPrep },
            element = ElementId.EDIT_PREP,
        )
    }
}

private fun onPrepTextChange(text: MutableState<String>, value: String) {
    text.value = value
}

private fun onContextTextChange(text: MutableState<String>, value: String) {
    text.value = value
}

private fun onNoteTextChange(text: MutableState<String>, value: String) {
    text.value = value
}

/**
 * Applied only to a clickable chip, where it replaces the spoken time with NotesStrings.jump(at).
 */
private fun Modifier.jumpDescription(at: String) = semantics {
    contentDescription = NotesStrings.jump(at)
}

// Draws the 2dp quote bar along the left edge, at full height.
private fun DrawScope.drawQuoteBar(bar: Color) {
    // Inside drawBehind, size is the quote label's own size, so the bar spans every wrapped line
    // and sits in the QuoteIndent padding.
    drawRect(bar, size = Size(2.dp.toPx(), size.height))
}

/**
 * Context text editor with the same layout as the note editor, plus a detail caption. It is seeded
 * once from initial and gets focus one frame after entering composition.
 */
@Composable
private fun ContextEditor(
    initial: String,
    presenter: NotesPresenter,
) {
    // Not keyed, so typing survives recomposition. The editor leaves composition when
    // editingContext turns off, so it starts fresh from the current context each time.
    var text by remember { mutableStateOf(initial) }
    val focusRequester = remember { FocusRequester() }

    // Wait one frame so the field is attached, then request focus; a failed
    // request is ignored.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { focusRequester.requestFocus() }
    }

    // Reads the delegated text at call time, so the remembered lambda sends the latest typed value
    // to saveContext.
    val save: () -> Unit = remember(presenter) {
        { presenter.saveContext(text) }
    }

    Column(
        modifier = Modifier.testTag("notes-context-editor"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Submit, cancel and the buttons below share the same presenter handlers. There is no
        // blank check, so an empty context can be saved.
        TextArea(
            value = text,
            onValueChange = remember {
                { next: String -> text = next }
            },
            onSubmit = save,
            onCancel = remember(presenter) { presenter::cancelContext },
            maxLength = 4000,
            modifier = Modifier.fillMaxWidth(),
            focusRequester = focusRequester,
            description = NotesStrings.CONTEXT_FIELD,
            placeholder = NotesStrings.CONTEXT_PLACEHOLDER,
        )
        // Shown under the field only while editing, to explain what the context text is used for.
        Label(
            text = NotesStrings.CONTEXT_DETAIL,
            style = Mac.type.caption,
            color = Mac.colors.secondaryLabel,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            PushButton(
                text = NotesStrings.CANCEL,
                onClick = remember(presenter) { presenter::cancelContext },
                element = ElementId.CANCEL,
            )
            PushButton(
                text = NotesStrings.SAVE,
                onClick = save,
                prominent = true,
                element = ElementId.SAVE_CONTEXT,
            )
        }
    }
}

/**
 * Leaves room for the 2dp quote bar, so 8dp minus 2dp puts a 6dp gap between the bar and the text.
 */
private val QuoteIndent = 8.dp

/**
 * A highlight quote rendered as a left accent bar plus italic secondary text.
 */
@Composable
private fun Quote(
    text: String,
) {
    // The color is read during composition and captured by the draw lambda below.
    val barColor = Mac.colors.tertiaryLabel
    // The text is wrapped in curly quotes, shown in italics and clipped to three lines.
    Label(
        text = "“$text”",
        style = Mac.type.caption.copy(fontStyle = FontStyle.Italic),
        color = Mac.colors.secondaryLabel,
        modifier = Modifier
            .testTag("note-quote")
            .drawBehind { drawQuoteBar(barColor) }
            .padding(start = QuoteIndent),
        maxLines = 3,
    )
}
