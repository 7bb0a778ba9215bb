/*
 * Composables that edit one note line in place, offer a `/` menu of components and asks, and show
 * the prompt and running states. LineEditor keeps the text and the highlighted menu index in
 * remembered state, works out the slash query from the text on every recomposition, and shows
 * SlashList below the field while the query has matches. Keys go to LineEditorKeyHandler, which
 * shares the same field and highlight state objects. Blur, menu picks and keys all pass through
 * one guarded emit. Disposal delivers directly but is gated by the same done flag, so the editor
 * delivers at most one EditEvent. SlashList records where each row is placed so that it can scroll
 * the keyboard highlight into view.
 */
package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.VerticalScrollIndicator
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * Editor for the line being edited, with the `/` slash menu.
 *
 * Actions reach [onEvent] as [EditEvent]s; at most one event is delivered
 * per editor.
 */
@Composable
fun LineEditor(
    initial: String,
    asks: Boolean,
    onEvent: (EditEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caret starts at the end of the initial text, so "abc" opens with TextRange(3). The State
    // object is kept alongside the delegate so the key handler can read and replace the value
    // directly.
    val fieldState = remember {
        mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))
    }
    var field by fieldState
    // Index into the current menu items, shared with the key handler in the same way as the field
    // state.
    val highlightedState = remember { mutableStateOf(0) }
    var highlighted by highlightedState
    // The last focus state seen, so a blur counts only as a change from focused to unfocused; a
    // focus-lost report before the field ever gained focus commits nothing.
    var focused by remember { mutableStateOf(false) }
    // Set once an event has been delivered, so no later event (including
    // the commit on disposal) follows it.
    var done by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Latest text, readable from the disposal effect and the focus handler
    // without re-creating either on every keystroke.
    val latest by rememberUpdatedState(field.text)
    // emit is remembered once, so it calls through this updated state to reach the newest onEvent
    // rather than the first one.
    val deliver by rememberUpdatedState(onEvent)

    // Remembered without keys; it reads done and deliver through state, so it stays valid across
    // recompositions. The first call delivers and every later call is ignored.
    val emit = remember { { event: EditEvent -> if (!done) { done = true; deliver(event) } } }

    // Any exception from requesting focus is swallowed, so the editor still shows if focus can't
    // be taken yet.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Disposal calls deliver directly, but only while done is false. latest holds the text from
    // the last composition, so unsaved typing is committed when the editor leaves.
    DisposableEffect(Unit) { onDispose { if (!done) deliver(EditEvent.Commit(latest)) } }

    // query is null when the text isn't a slash command, which leaves the menu empty and hidden.
    val query = SlashMenu.query(field.text)
    val items = if (query != null) SlashMenu.items(query, asks) else emptyList()
    // Restarts on each new query and resets the highlight to the first row, so an index from a
    // longer list can't outlive the list it pointed into.
    LaunchedEffect(query) { highlighted = 0 }

    // Ask, prompt and rule picks end editing through emit; a rule hands its template text on as
    // the next line. Any other kind rewrites this line and keeps the editor open.
    val pick = remember(emit) {
        { item: SlashItem ->
            when (item) {
                is SlashItem.Ask -> emit(EditEvent.Ask(item.query))
                is SlashItem.Component -> when (item.kind) {
                    SlashKind.PROMPT -> emit(EditEvent.Prompt)
                    SlashKind.RULE -> emit(EditEvent.Next(SlashMenu.template(SlashKind.RULE).text))
                    else -> {
                        // Replace the line with the component's template and
                        // place the caret where the template says.
                        val template = SlashMenu.template(item.kind)
                        // The caret offset comes from the template, not from the end of its text.
                        field = TextFieldValue(template.text, TextRange(template.caret))
                    }
                }
            }
        }
    }

    val c = Mac.colors
    DisableSelection {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The style is worked out again from the text on each recomposition, so typing "# "
            // restyles the line as a heading at once.
            val style = editorStyle(field.text).copy(color = c.label)
            val focusModifier = Modifier
                .fillMaxWidth()
                .testTag("note-editor")
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // Leaving the line commits it.
                    if (focused && !it.isFocused) emit(EditEvent.Commit(latest))
                    // Updated after the check, so the check above compares against the previous
                    // focus state.
                    focused = it.isFocused
                }
                // The slash menu takes the arrows and Enter while open; otherwise Enter goes to the
                // next line, Escape cancels, and the arrows leave the line at its edges.
                .onPreviewKeyEvent(remember(items, pick, emit) {
                    // Rebuilt when items, pick or emit change, so the handler always works on the
                    // list that is on screen.
                    LineEditorKeyHandler(items, pick, emit, fieldState, highlightedState)
                })
                .clip(RoundedCornerShape(4.dp))
                .background(editingFill())
                .padding(horizontal = 6.dp, vertical = 2.dp)

            BasicTextField(
                value = field,
                onValueChange = { field = it },
                modifier = focusModifier,
                textStyle = style,
                cursorBrush = SolidColor(c.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint is drawn only for an empty line and sits before inner(), so the
                        // caret and text draw over it.
                        if (field.text.isEmpty()) {
                            Label(
                                NoteStrings.EDITOR_HINT,
                                editorStyle(""),
                                c.placeholder,
                                maxLines = 1,
                            )
                        }
                        inner()
                    }
                },
            )

            if (items.isNotEmpty()) {
                SlashList(items, highlighted, pick)
            }
        }
    }
}

/**
 * The slash menu: a bounded viewport that scrolls, with a scroll indicator.
 */
@Composable
private fun SlashList(
    items: List<SlashItem>,
    highlighted: Int,
    onPick: (SlashItem) -> Unit,
) {
    val c = Mac.colors
    val shape = RoundedCornerShape(8.dp)
    val scroll = rememberScrollState()
    // Each row writes its coordinates here by index when it is placed. It is a plain map, not
    // state, so these writes never trigger recomposition.
    val rows = remember { LinkedHashMap<Int, LayoutCoordinates>() }
    // Coordinates of the fixed visible area of the list, reported through SlashRows.
    var viewport by remember { androidx.compose.runtime.mutableStateOf<LayoutCoordinates?>(null) }
    val reduceMotion = Mac.accessibility.reduceMotion

    // Moving through the list by keyboard must bring the highlight into
    // view — a selection a few rows below the viewport is no selection.
    LaunchedEffect(highlighted, items) {
        // The effect gives up quietly if the viewport or the highlighted row has not been placed
        // or is detached. It only runs again when the highlight or the items change.
        val box = viewport ?: return@LaunchedEffect
        if (!box.isAttached) return@LaunchedEffect
        val row = rows[highlighted] ?: return@LaunchedEffect
        if (!row.isAttached) return@LaunchedEffect
        // The row's top is measured in viewport space, so it already includes the current scroll.
        // For example, a row 30 px tall at 280 in a 300 px viewport gives top 280 and bottom 310,
        // and SlashMenu.reveal turns that span into a scroll distance.
        val top = box.localPositionOf(row, Offset.Zero).y.toInt()
        val bottom = top + row.size.height
        val delta = SlashMenu.reveal(top, bottom, box.size.height)
        if (delta == 0) return@LaunchedEffect
        // With reduce motion on, the list jumps by the distance; otherwise the scroll is animated.
        if (reduceMotion) scroll.scrollBy(delta.toFloat()) else scroll.animateScrollBy(delta.toFloat())
    }

    // Width is capped at 340dp and height at 300dp, so longer lists scroll inside the box instead
    // of growing.
    Box(
        modifier = Modifier
            .testTag("note-slash-menu")
            .widthIn(max = 340.dp)
            .fillMaxWidth()
            .heightIn(max = 300.dp)
            .clip(shape)
            .background(c.controlBackground)
            .border(Mac.contrast.hairline, c.separator, shape)
            .semantics { contentDescription = SlashStrings.MENU },
        contentAlignment = Alignment.TopStart,
    ) {
        SlashRows(items, highlighted, onPick, scroll, rows) { viewport = it }
        // The indicator overlays the right edge and follows the same scroll state as the rows.
        VerticalScrollIndicator(scroll, Modifier.align(Alignment.CenterEnd).testTag("note-slash-scroll"))
    }
}

/**
 * Lays out one clickable row per item, each with a mark, a title and a detail, and the highlighted
 * index tinted.
 */
@Composable
private fun SlashRows(
    items: List<SlashItem>,
    highlighted: Int,
    onPick: (SlashItem) -> Unit,
    scroll: androidx.compose.foundation.ScrollState,
    rows: MutableMap<Int, LayoutCoordinates>,
    onViewport: (LayoutCoordinates) -> Unit,
) {
    val c = Mac.colors
    // onPlaced comes before verticalScroll, so it reports the fixed viewport rather than the
    // scrolled content. That is what lets SlashList measure row offsets against the visible area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onPlaced(onViewport)
            .verticalScroll(scroll)
            .padding(4.dp),
    ) {
        items.forEachIndexed { index, item ->
            val title = when (item) {
                is SlashItem.Component -> SlashStrings.title(item.kind)
                is SlashItem.Ask -> SlashStrings.ask(item.query)
            }
            val detail = when (item) {
                is SlashItem.Component -> SlashStrings.detail(item.kind)
                is SlashItem.Ask -> SlashStrings.ASK_DETAIL
            }
            // Analytics id: component picks other than PROMPT count as inserts, while asks and the
            // PROMPT component count as asks.
            val element = if (item is SlashItem.Component && item.kind != SlashKind.PROMPT) {
                ElementId.INSERT_NOTE_COMPONENT
            } else {
                ElementId.ASK_IN_NOTE
            }
            // Each row records its placement under its index for the reveal effect. Clicks are
            // wrapped by tracked with the element chosen above before reaching onPick.
            Row(
                modifier = Modifier
                    .testTag(NoteTags.slash(index))
                    .onPlaced { rows[index] = it }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        if (index == highlighted) c.accent.copy(alpha = 0.16f) else Color.Transparent,
                    )
                    .clickable(role = Role.Button, onClick = tracked(element) { onPick(item) })
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                    if (item is SlashItem.Ask) {
                        GlyphIcon(Glyph.SPARKLES, c.purple, size = 13.dp)
                    } else {
                        // The when blocks above handle only Ask and Component, so this non-Ask
                        // branch is treated as a Component.
                        val kind = (item as SlashItem.Component).kind
                        Label(
                            SlashStrings.mark(kind),
                            Mac.type.callout.copy(fontWeight = FontWeight.SemiBold),
                            if (kind == SlashKind.PROMPT) c.purple else c.secondaryLabel,
                            maxLines = 1,
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Label(title, Mac.type.body, c.label, maxLines = 1)
                    Label(detail, Mac.type.caption, c.secondaryLabel, maxLines = 1)
                }
            }
        }
    }
}

/**
 * A one-line prompt: submitting hands its text to [onAsk] unless it is
 * blank, and cancelling calls [onCancel].
 */
@Composable
fun PromptLine(onAsk: (String) -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // Text starts empty on every new prompt line.
    var text by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // As in the editor, a failed focus request is swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    DisableSelection {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("note-prompt-line")
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(Glyph.SPARKLES, Mac.colors.purple, size = 14.dp)
        TextInput(
            value = text,
            onValueChange = { text = it },
            onSubmit = { if (text.isNotBlank()) onAsk(text) },
            onCancel = onCancel,
            modifier = Modifier.weight(1f),
            focusRequester = focus,
            description = NoteStrings.PROMPT_HINT,
            placeholder = NoteStrings.PROMPT_HINT,
        )
    }
    }
}

/**
 * Shown while a prompt's request is running: the request in quotes and a
 * running label.
 */
@Composable
fun InlineRunning(request: String) {
    val c = Mac.colors
    DisableSelection {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("note-inline-running")
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.SPARKLES, c.purple, size = 14.dp)
            // fill = false lets a long request truncate to one line while the running label keeps
            // its full width.
            Label(
                "“" + request + "”",
                Mac.type.body.copy(fontStyle = FontStyle.Italic),
                c.secondaryLabel,
                Modifier.weight(1f, fill = false),
                maxLines = 1,
            )
            Label(NoteStrings.RUNNING, Mac.type.callout, c.purple, maxLines = 1)
        }
    }
}

/**
 * The editor takes on the type of the block it edits, so reading a line and
 * writing one look the same. Headings and code change the style; everything
 * else uses the body style.
 */
@Composable
private fun editorStyle(text: String): TextStyle {
    // Body style at 15sp, shared by the heading cases, which override size, weight and line
    // height.
    val base = Mac.type.body.copy(fontSize = 15.sp, lineHeight = 24.sp)
    return when {
        // Each heading prefix needs its trailing space, so "#title" stays in body style. No prefix
        // is a prefix of another, so the checks can't shadow each other.
        text.startsWith("# ") -> base.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
        text.startsWith("## ") -> base.copy(fontSize = 19.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
        // The third heading level is smaller than body text, 13sp against 15sp, and is set apart
        // by its semi-bold weight.
        text.startsWith("### ") -> base.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        // Code lines edit in the monospace face.
        SlashMenu.code(text) -> Mac.type.mono
        else -> base
    }
}

/** The fill behind the line being edited, for the current appearance. */
@Composable
private fun editingFill(): Color = if (Mac.theme.dark) NoteFills.EDITING_DARK else NoteFills.EDITING
