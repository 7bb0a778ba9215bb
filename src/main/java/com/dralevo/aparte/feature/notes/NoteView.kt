/*
 * Shows one note page, either as its markdown in a single text field (code mode) or as a list of
 * rendered blocks (preview mode), with drop handling and the slash tip above both. In preview, at
 * most one block is swapped for a LineEditor at a time, chosen by EditingState.spot. Editor events
 * pass through edited(), which writes lines through presenter.replaceLines or insertLines and then
 * picks the next spot. Each block reports its bottom edge into Anchors, and a secondary press uses
 * those edges to find the block under it and open its menu. NoteTitle and NoteToolbarActions draw
 * the chrome around the page from the same state and presenter.
 */
package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Checkbox
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.dropTarget

/**
 * The page: its blocks as they read, the line being edited in place (with the `/` menu), the
 * question about dropped files and the slash tip; in code mode, the whole markdown as one field.
 */
@Composable
fun NoteView(
    state: NoteUiState,
    presenter: NotePresenter,
    onLink: (String) -> Unit,
    /** Adds files at a place in the note (null = not offered). */
    onAttach: ((NotePlace) -> Unit)? = null,
    /** Dictation into the note at a given place (null = not offered). */
    onTranscribe: ((NotePlace) -> Unit)? = null,
    /** Renders a meeting inside the page, given its id and title (null = a plain link). */
    meetingCard: (@Composable (id: String, title: String) -> Unit)? = null,
    inline: NoteInline = NoteInline(null, null),
    modifier: Modifier = Modifier,
) {
    val pageId = state.pageId
    // Until a page id is set and its content is loaded, only a centered loading label shows, under
    // the same VIEW tag.
    if (pageId == null || !state.loaded) {
        Box(modifier.fillMaxSize().testTag(NoteTags.VIEW), contentAlignment = Alignment.Center) {
            Label(NoteStrings.LOADING, Mac.type.callout, Mac.colors.secondaryLabel)
        }
        return
    }
    // Set by the drop target's hover callback; while it is true the page gets a 2 dp accent
    // border. The drop handler passes the transfer to presenter.drop and always reports the drop
    // as taken.
    var hovering by remember { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxSize()
            .testTag(NoteTags.VIEW)
            .dropTarget(onHover = { hovering = it }, filesOnly = false, onMove = null, onDrop = { transfer, _ ->
                presenter.drop(transfer)
                true
            })
            .then(if (hovering) Modifier.border(2.dp, Mac.colors.accent.copy(alpha = 0.7f)) else Modifier),
    ) {
        // A pending drop puts its question row above the slash tip and the body.
        state.dropped?.let { DropQuestion(it, presenter) }
        val tip by presenter.slashTip.collectAsState()
        if (tip) {
            Row(
                Modifier.fillMaxWidth().testTag(NoteTags.SLASH_TIP).padding(horizontal = 24.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(NoteStrings.SLASH_TIP, Mac.type.callout, Mac.colors.secondaryLabel, Modifier.weight(1f))
                ToolbarButton(Glyph.CLOSE, NoteStrings.SLASH_TIP_CLOSE, presenter::dismissSlashTip, Modifier.testTag(NoteTags.SLASH_TIP_CLOSE))
            }
        }
        // The mode alone decides the body, and both modes edit the same state.text.
        when (state.mode) {
            NoteMode.CODE -> CodeBody(state, presenter)
            NoteMode.PREVIEW -> PreviewBody(state, pageId, presenter, onLink, onAttach, onTranscribe, meetingCard, inline)
        }
    }
}

/** The note's markdown as one field; every change goes to the presenter, pasted files land at the caret. */
@Composable
private fun CodeBody(state: NoteUiState, presenter: NotePresenter) {
    // Held as a state object, not a value, so the paste handler, built once per presenter, always
    // reads the latest caret position.
    val caret = remember { mutableStateOf(state.text.length) }
    // Keyed on the page id, so opening another page resets the field with the caret at the end of
    // the text.
    var field by remember(state.pageId) { mutableStateOf(TextFieldValue(state.text, TextRange(state.text.length))) }
    // The presenter's text is the source of truth: when it changes from elsewhere, the field takes
    // the new text but keeps its current selection.
    if (field.text != state.text) field = field.copy(text = state.text)
    // Only a change of text reaches presenter.edit; moving the caret or changing the selection
    // updates just the local field and caret.
    BasicTextField(
        value = field,
        onValueChange = {
            field = it
            caret.value = it.selection.start
            if (it.text != state.text) presenter.edit(it.text)
        },
        textStyle = Mac.type.mono.copy(color = Mac.colors.label),
        cursorBrush = SolidColor(Mac.colors.accent),
        modifier = Modifier
            .fillMaxSize()
            .testTag(NoteTags.CODE)
            .onPreviewKeyEvent(remember(presenter) { NoteCodePaste(presenter, caret) })
            .padding(24.dp),
    )
}

@Composable
private fun PreviewBody(
    state: NoteUiState,
    pageId: Long,
    presenter: NotePresenter,
    onLink: (String) -> Unit,
    onAttach: ((NotePlace) -> Unit)?,
    onTranscribe: ((NotePlace) -> Unit)?,
    meetingCard: (@Composable (id: String, title: String) -> Unit)?,
    inline: NoteInline,
) {
    // Remembered per presenter; it holds the spot being edited, any pending prompt spot and the
    // editor's layout coordinates.
    val editing = remember(presenter) { EditingState(presenter.access) }
    val anchors = remember { Anchors() }
    val focus = remember { FocusRequester() }
    var menu by remember { mutableStateOf<NoteMenu?>(null) }
    // The blocks shown are the document with its formulas evaluated for the current year from
    // presenter.wallClock, not state.document as stored.
    val document = NoteFormulas.shown(state.document, state.text, NoteFormulas.year(presenter.wallClock.epochMillis()))
    val blocks = document.blocks
    // Runs again whenever the shown document changes and reports the failing formulas to the
    // presenter.
    LaunchedEffect(document) { presenter.formulaProblems(NoteFormulas.failing(document)) }
    // A secondary press opens the menu of the block under it.
    val openMenu = rememberUpdatedState { at: Offset ->
        val index = anchors.bottoms.entries.sortedBy { it.key }.firstOrNull { it.value >= at.y }?.key
        // Anchors.bottoms maps block index to its bottom y inside the box. Sorted by index, the
        // first bottom at or below the press is the block under it: with bottoms {0: 40, 1: 90}, a
        // press at y = 60 picks block 1. A press below every block finds none and opens the menu
        // at the end with no block. The pointer handler is installed once, under key Unit, and
        // rememberUpdatedState lets it always call the lambda built from the current blocks.
        val block = index?.let { blocks.getOrNull(it) }
        // With a block, added content goes after the block's last line; without one, it goes at
        // the end of the note.
        menu = NoteMenu(at, block?.let { NotePlace.After(it.last) } ?: NotePlace.End, block)
    }
    val handle = { spot: EditSpot, event: EditEvent -> edited(spot, event, pageId, presenter, editing, inline) }
    // The box is focusable and has a requester so the press handler can take focus away from a
    // line editor.
    Box(
        Modifier
            .fillMaxSize()
            .testTag(NoteTags.PREVIEW)
            .onGloballyPositioned { anchors.box = it }
            .focusRequester(focus)
            .focusable()
            .pointerInput(Unit) { awaitPointerEventScope { notePreviewPresses(anchors, editing, focus, openMenu) } },
    ) {
        LazyColumn(
            Modifier.fillMaxSize().testTag(NoteTags.DOCUMENT),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A running inline request, when there is one, shows as the first item, above every
            // block.
            inline.running?.let { run -> item(key = "running") { InlineRunning(run.request) } }
            // Items are keyed by each block's first line, so a block keeps its item while it still
            // starts on that line.
            itemsIndexed(blocks, key = { _, block -> "block-${block.first}" }) { index, block ->
                val spot = editing.spot
                // Records this block's bottom edge relative to the page box for the menu lookup
                // above.
                Box(Modifier.onGloballyPositioned { c ->
                    anchors.box?.let { box -> anchors.bottoms[index] = box.localBoundingBoxOf(c).bottom.toInt() }
                }) {
                    // A block is being edited when the spot starts on the same first line; the
                    // editor then gets that block's raw source lines.
                    if (spot is EditSpot.Block && spot.first == block.first) {
                        LineEditor(
                            NoteLines.slice(state.text, block.first, block.last), inline.onPrompt != null,
                            { handle(spot, it) }, Modifier.onGloballyPositioned { editing.editor = it },
                        )
                    } else {
                        PreviewBlock(block, state, pageId, presenter, onLink, meetingCard) {
                            // Pressing a shown block opens it for editing, with the spot built
                            // from the current text.
                            editing.spot = EditSpot.Block.of(state.text, block.first, block.last)
                        }
                    }
                }
                // The prompt row appears under the block that the pending prompt points at.
                if ((editing.prompt as? EditSpot.Block)?.first == block.first) PromptSpot(editing, at(editing.prompt), inline)
            }
            // The last item is either the editor for a new line or the add-line label, which reads
            // EMPTY while the note has no blocks.
            item(key = "end") {
                val spot = editing.spot
                if (spot is EditSpot.New) {
                    LineEditor(spot.prefill, inline.onPrompt != null, { handle(spot, it) }, Modifier.onGloballyPositioned { editing.editor = it })
                } else {
                    // Pressing the label starts a new line after no given line (after = null),
                    // which the write below treats as the end of the note.
                    Label(
                        if (blocks.isEmpty()) NoteStrings.EMPTY else NoteStrings.ADD_LINE, Mac.type.body, Mac.colors.tertiaryLabel,
                        Modifier.fillMaxWidth().testTag(NoteTags.ADD_LINE).clickable { editing.spot = EditSpot.New(null) }.padding(6.dp),
                    )
                }
                if (editing.prompt is EditSpot.New) PromptSpot(editing, at(editing.prompt), inline)
            }
        }
        // Copied to a local value so the menu state can be used as non-null below.
        val open = menu
        ActionMenu(
            open = open != null,
            items = open?.let { noteMenu(it, presenter, onAttach, onTranscribe) }.orEmpty(),
            onDismiss = { menu = null },
        )
    }
}

/** What a line editor's event does to the page. */
private fun edited(spot: EditSpot, event: EditEvent, pageId: Long, presenter: NotePresenter, editing: EditingState, inline: NoteInline) {
    // Text is read from the presenter when the event arrives, not from the state this editor was
    // composed with.
    val text = presenter.state.value.text
    // A Block spot replaces its line range, passing the spot's original text and copies; a New
    // spot inserts after its line, and SlashMenu.tight is given the line above it. The Int? result
    // serves below as the line the next new line follows.
    fun write(line: String): Int? = when (spot) {
        is EditSpot.Block -> presenter.replaceLines(pageId, spot.first, spot.last, line, spot.original, spot.copies, spot.copy)
        is EditSpot.New -> presenter.insertLines(pageId, spot.after, line, SlashMenu.tight(line, spot.after?.let { text.split('\n').getOrNull(it) }))
    }
    // Every event closes the editor first; only Next, Move and Prompt go on to set a spot again.
    editing.spot = null
    when (event) {
        is EditEvent.Commit -> write(event.text)
        is EditEvent.Next -> {
            // A list item continues on the next line with its marker; a bare marker ends the list.
            val end = if (SlashMenu.bare(event.text)) write("") else write(event.text)
            val after = end ?: (spot as? EditSpot.Block)?.last ?: (spot as? EditSpot.New)?.after
            editing.spot = EditSpot.New(after, SlashMenu.continuation(event.text).orEmpty())
        }
        // Removing a New spot writes nothing, because its line was never inserted.
        EditEvent.Remove -> if (spot is EditSpot.Block) write("")
        // The spot is already cleared, so cancelling throws away the typed text.
        EditEvent.Cancel -> Unit
        is EditEvent.Move -> {
            // The write changes the text, so the blocks are read again from the presenter's fresh
            // state.
            val end = write(event.text)
            val now = presenter.state.value
            // The reference line is the Block's first line, else the write result, else the New
            // spot's after (+1 when going up), else the line count. With blocks 0..0, 2..4 and
            // 6..6 and block 2 open, up opens 0..0 and down opens 6..6; at either end the editor
            // stays closed.
            val line = (spot as? EditSpot.Block)?.first ?: end
                ?: (spot as? EditSpot.New)?.after?.let { if (event.up) it + 1 else it }
                ?: now.text.split('\n').size
            val blocks = now.document.blocks
            val next = if (event.up) blocks.lastOrNull { it.last < line } else blocks.firstOrNull { it.first > line }
            next?.let { editing.spot = EditSpot.Block.of(now.text, it.first, it.last) }
        }
        is EditEvent.Ask -> inline.onPrompt?.invoke(event.query, at(spot))
        // Records the spot as the prompt target, which draws a PromptSpot under that block or
        // under the end item.
        EditEvent.Prompt -> editing.prompt = spot
    }
}

/** The lines an inline request works on: the block's own, or a new line after [EditSpot.New.after]. */
private fun at(spot: EditSpot?): InlineAt = when (spot) {
    is EditSpot.Block -> InlineAt(spot.first, spot.last - spot.first + 1)
    is EditSpot.New -> InlineAt(spot.after?.let { it + 1 } ?: -1, 0)
    null -> InlineAt(-1, 0)
}

/**
 * The place is fixed when the row is drawn; asking clears the pending prompt before handing the
 * request to onPrompt.
 */
@Composable
private fun PromptSpot(editing: EditingState, at: InlineAt, inline: NoteInline) {
    PromptLine(
        onAsk = { request ->
            editing.prompt = null
            inline.onPrompt?.invoke(request, at)
        },
        onCancel = { editing.prompt = null },
    )
}

/** The menu of a block: add files or dictate after it, or take it out of the note. */
private fun noteMenu(
    menu: NoteMenu,
    presenter: NotePresenter,
    onAttach: ((NotePlace) -> Unit)?,
    onTranscribe: ((NotePlace) -> Unit)?,
): List<MenuItem> = listOfNotNull(
    onAttach?.let { MenuItem(NoteStrings.ADD_FILES, element = ElementId.ADD_FILES_TO_NOTE, glyph = Glyph.PAPERCLIP) { it(menu.place) } },
    onTranscribe?.let { MenuItem(NoteStrings.TRANSCRIBE_HERE, detail = NoteStrings.TRANSCRIBE_DETAIL, element = ElementId.TRANSCRIBE_INTO_NOTE, glyph = Glyph.MIC) { it(menu.place) } },
    menu.block?.let { block ->
        MenuItem(NoteStrings.DELETE_BLOCK, destructive = true, separated = true, element = ElementId.DELETE_FROM_NOTE, glyph = Glyph.TRASH) {
            // The delete item exists only when the menu opened over a block; the add-files and
            // dictate items exist only when their callbacks are given.
            presenter.deleteBlock(block)
        }
    },
)

/** The question a drop of importable notes raises: import them, attach them, or neither. */
@Composable
private fun DropQuestion(dropped: DroppedFiles, presenter: NotePresenter) {
    // One row of three buttons: import the dropped notes, attach them as files, or drop the
    // question.
    Row(
        Modifier.fillMaxWidth().testTag(NoteTags.DROP_MENU).padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PushButton(NoteStrings.dropImport(dropped), presenter::importDropped, prominent = true)
        PushButton(NoteStrings.dropAttach(dropped), presenter::attachDropped)
        PushButton(NoteStrings.DELETE_BLOCK_CANCEL, presenter::cancelDrop)
    }
}

/** One block as it reads; a press opens it for editing. */
@Composable
private fun PreviewBlock(
    block: NoteBlock,
    state: NoteUiState,
    pageId: Long,
    presenter: NotePresenter,
    onLink: (String) -> Unit,
    meetingCard: (@Composable (id: String, title: String) -> Unit)?,
    onEdit: () -> Unit,
) {
    val c = Mac.colors
    // A block whose first line is in state.flash gets a light accent tint; every other block gets
    // a fully transparent background.
    val flash = if (block.first in state.flash) c.accent.copy(alpha = 0.12f) else c.textBackground.copy(alpha = 0f)
    val row = Modifier.fillMaxWidth().testTag(NoteTags.block(block.first)).background(flash)
    // When a block holds a link, pressing it opens the first link instead of editing. Rules and
    // table rows always edit, and list items take the press only on their text, so the checkbox
    // stays separate.
    val link = block.spans.firstNotNullOfOrNull { it.link }
    val open = if (link != null) Modifier.clickable { onLink(link) } else Modifier.clickable(onClick = onEdit)
    when (block.kind) {
        BlockKind.H1 -> Heading(block.plain, Mac.type.title1, modifier = row.then(open))
        BlockKind.H2 -> Heading(block.plain, Mac.type.title2, modifier = row.then(open))
        BlockKind.H3 -> Heading(block.plain, Mac.type.title3, modifier = row.then(open))
        BlockKind.RULE -> Box(row.clickable(onClick = onEdit).padding(vertical = 6.dp)) { HorizontalDivider() }
        // Indented 18 dp per level, so a level 2 item starts 36 dp in.
        BlockKind.ITEM -> Row(row.padding(start = (block.level * 18).dp), verticalAlignment = Alignment.CenterVertically) {
            val done = block.done
            // A non-null done marks a task and shows a checkbox that toggles by line; otherwise
            // the marker is the item's number with a dot, such as "3.", or a bullet.
            if (done != null) {
                Checkbox(done, { presenter.toggleTask(block.first) }, "", Modifier.testTag(NoteTags.task(block.first)))
            } else {
                Label(block.ordered?.let { "$it." } ?: "•", Mac.type.body, c.secondaryLabel)
            }
            Label(block.plain, Mac.type.body, if (done == true) c.secondaryLabel else c.label, Modifier.weight(1f).padding(start = 6.dp).then(open))
        }
        BlockKind.QUOTE, BlockKind.CALLOUT -> Row(row.then(open)) {
            // A 3 dp bar, accent for callouts and separator for quotes; the blank label gives it
            // one line of height.
            Box(Modifier.width(3.dp).padding(vertical = 1.dp).background(if (block.kind == BlockKind.CALLOUT) c.accent else c.separator)) { Label(" ") }
            // Title and body are joined with " · ", and an empty body is left out.
            Label(listOfNotNull(block.title, block.plain.ifEmpty { null }).joinToString(" · "), Mac.type.body, c.secondaryLabel, Modifier.padding(start = 10.dp))
        }
        BlockKind.CODE -> Label(block.text, Mac.type.mono, c.label, row.background(c.controlBackground).then(open).padding(8.dp))
        BlockKind.EMBED -> EmbedBlock(block.text, pageId, presenter, row, onEdit)
        // A meeting block draws the supplied card, or a plain link to the meeting when no card
        // renderer is given.
        BlockKind.MEETING -> Box(row) {
            if (meetingCard != null) meetingCard(block.text, block.title.orEmpty())
            else Label(block.plain, Mac.type.body, c.accent, Modifier.clickable { onLink(NoteLinks.meeting(block.text)) })
        }
        // Cells share the width equally; header rows and bold cells are semibold, and cells with a
        // formula problem are red.
        BlockKind.ROW -> Row(row.clickable(onClick = onEdit), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (cell in block.cells) {
                Label(
                    cell.text,
                    Mac.type.body.copy(fontWeight = if (block.header || cell.bold) FontWeight.SemiBold else FontWeight.Normal),
                    if (cell.problem != null) c.red else c.label,
                    Modifier.weight(1f),
                )
            }
        }
        BlockKind.PARAGRAPH -> Label(block.plain, Mac.type.body, c.label, row.then(open))
    }
}

/** A file in the note: audio plays in place and reports a clip it can't play; anything else opens. */
@Composable
private fun EmbedBlock(name: String, pageId: Long, presenter: NotePresenter, modifier: Modifier, onEdit: () -> Unit) {
    val c = Mac.colors
    // The in-place player is used only when the presenter has one and the file name is an accepted
    // audio type; anything else is a link that opens the file.
    val player = presenter.audioPlayer?.takeIf { AudioFiles.accepts(name) }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (player == null) {
            GlyphIcon(Glyph.PAPERCLIP, c.secondaryLabel, size = 14.dp)
            Label(name, Mac.type.body, c.accent, Modifier.weight(1f).clickable { presenter.openFile(name) })
        } else {
            // Tracks are keyed by page and file name, so the same file in two pages is prepared
            // and played separately, and preparing runs once per key.
            val key = AudioKey(pageId, name)
            LaunchedEffect(key) { player.prepare(key) }
            val track = player.tracks.collectAsState().value[key]
            // A failed track shows a warning instead of controls; play stays disabled until the
            // track is ready, and progress shows once the track exists.
            if (track?.failed == true) {
                StatusText(StatusKind.WARNING, "${NoteStrings.AUDIO} · $name", Mac.type.callout, Modifier.weight(1f))
            } else {
                ToolbarButton(
                    if (track?.playing == true) Glyph.PAUSE else Glyph.PLAY,
                    if (track?.playing == true) NoteStrings.PAUSE else NoteStrings.PLAY,
                    { player.toggle(key) }, Modifier.testTag(NoteTags.AUDIO_PLAY), enabled = track?.ready == true,
                    element = ElementId.PLAY_NOTE_AUDIO,
                )
                Label(name, Mac.type.body, c.label, Modifier.weight(1f))
                track?.let { Label(AudioFiles.progress(it), Mac.type.caption, c.secondaryLabel, Modifier.testTag(NoteTags.AUDIO_TIME)) }
            }
        }
        // Always shown, so even an audio embed can be opened as a line for editing.
        ToolbarButton(Glyph.NOTE, NoteStrings.OPEN, onEdit)
    }
}

/** The note's title and what kind of page it is. */
@Composable
fun NoteTitle(title: String, kind: String, modifier: Modifier = Modifier) {
    Column(modifier.testTag(NoteTags.TITLE)) {
        // An empty title shows the untitled text, and the kind line is left out when it is empty.
        Label(title.ifEmpty { NoteStrings.UNTITLED }, Mac.type.headline, Mac.colors.label, maxLines = 1)
        if (kind.isNotEmpty()) Label(kind, Mac.type.caption, Mac.colors.secondaryLabel, maxLines = 1)
    }
}

/** The note's toolbar: the mode, dictation, files, printing, the assistant, more actions and close. */
@Composable
fun NoteToolbarActions(
    scope: RowScope,
    state: NoteUiState,
    presenter: NotePresenter,
    assistant: Boolean,
    onAssistant: () -> Unit,
    onAttach: (() -> Unit)?,
    more: List<MenuItem>,
    onClose: () -> Unit,
    onTranscribe: (() -> Unit)? = null,
    onPrint: (() -> Unit)? = null,
) = with(scope) {
    // The selected index is the mode's ordinal and a selection maps back through NoteMode.entries,
    // so the labels must keep the enum's order.
    SegmentedControl(
        options = listOf(NoteStrings.PREVIEW, NoteStrings.CODE),
        selected = state.mode.ordinal,
        onSelect = { presenter.setMode(NoteMode.entries[it]) },
        modifier = Modifier.testTag(NoteTags.MODE),
    )
    // Dictation, attach and print buttons appear only when their callbacks are given.
    onTranscribe?.let { ToolbarButton(Glyph.MIC, NoteStrings.TRANSCRIBE_NOTE, it, Modifier.testTag(NoteTags.TRANSCRIBE), tooltip = NoteStrings.TRANSCRIBE_NOTE, element = ElementId.TRANSCRIBE_INTO_NOTE) }
    onAttach?.let { ToolbarButton(Glyph.PAPERCLIP, NoteStrings.ATTACH_NOTE, it, Modifier.testTag(NoteTags.ATTACH), tooltip = NoteStrings.ATTACH_NOTE, element = ElementId.ATTACH_TO_NOTE) }
    onPrint?.let { ToolbarButton(Glyph.PRINTER, NoteStrings.PRINT_NOTE, it, Modifier.testTag(NoteTags.PRINT), tooltip = NoteStrings.PRINT_NOTE, element = ElementId.PRINT_NOTE) }
    ToolbarButton(
        Glyph.SPARKLES, NoteStrings.ASSISTANT, onAssistant, Modifier.testTag(NoteTags.ASSISTANT),
        tooltip = NoteStrings.ASSISTANT, selected = assistant, element = ElementId.TOGGLE_NOTE_ASSISTANT,
    )
    // The more button appears only when there are items, and its menu's open state is local to the
    // toolbar.
    if (more.isNotEmpty()) {
        var open by remember { mutableStateOf(false) }
        Box {
            ToolbarButton(Glyph.ELLIPSIS, NoteStrings.MORE, { open = true }, tooltip = NoteStrings.MORE, element = ElementId.NOTE_OPTIONS)
            ActionMenu(open, more, { open = false }, alignEnd = true)
        }
    }
    ToolbarButton(Glyph.CLOSE, NoteStrings.CLOSE, onClose, Modifier.testTag(NoteTags.CLOSE), tooltip = NoteStrings.CLOSE)
}
