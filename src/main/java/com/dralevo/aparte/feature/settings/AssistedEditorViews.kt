/*
 * Builds the Compose UI for editing a text field with an optional AI assist panel and a shared
 * page shell with discard handling. AssistedEditor works out the current mode, from the assist's
 * state flow when an assist is given and from a remembered local value otherwise, and measures the
 * monospace line height. AssistedEditorContent then sizes the field in whole lines from the box
 * height and lays out the mode toolbar, the body for that mode and, beside it, the chat. The chat
 * path runs AssistChat, the file drop area, AssistChatBody, the selection area, the lazy list and
 * one EntryCard per entry. Each button, key press, drop and copy there calls a method on
 * AssistEditor, whose next emitted state recomposes the panel. EditorPage wraps any editor
 * content, handles Escape first and overlays DiscardSheet while discarding is true.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.ui.assistant.AttachStrings
import com.dralevo.aparte.ui.assistant.AttachmentChips
import com.dralevo.aparte.ui.assistant.FileDropArea
import com.dralevo.aparte.ui.assistant.SentFiles
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LocalMacTheme
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.MessageField
import com.dralevo.aparte.ui.designsystem.Motion
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.ReplyCard
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.SelectionArea
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.TextSelection
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.designsystem.WhenWritable
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityList
import com.dralevo.aparte.ui.designsystem.clickTracker
import com.dralevo.aparte.ui.designsystem.isPaste
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView
import com.dralevo.aparte.ui.designsystem.pasted
import com.dralevo.aparte.ui.designsystem.rememberTextSelection
import com.dralevo.aparte.ui.designsystem.secondaryClick

// Visible line counts for the editor: a default and a floor.

private const val EDITOR_LINES = 20

/**
 * When the box is short, the computed row count is raised to this floor. For example, a 150.dp box
 * leaves room for about 2 rows, and the field still shows 6.
 */
private const val MIN_EDITOR_LINES = 6

// Text editor with code, preview and (when a demo is given) demo modes. With an assist, the
// mode comes from the assist state; otherwise it is kept locally.

@Composable

fun AssistedEditor(
    text: String,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    maxLength: Int,
    description: String,
    assist: AssistEditor?,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
    fieldTag: String? = null,
    placeholder: String? = null,
    focusRequester: FocusRequester? = null,
    demo: EditorDemo? = null,
) {
    // Collecting the state subscribes this composition, so each state the assist emits recomposes
    // the editor. Without an assist, a default AssistUiState() is used, so later reads such as
    // canUndo and mode need no null checks.
    val assistState = assist?.state?.collectAsState()?.value ?: AssistUiState()
    // The remembered local mode starts at CODE and survives recomposition. It is only read when
    // there is no assist, but it is always passed down so selectMode can write it.
    val local = remember { mutableStateOf(EditorMode.CODE) }
    // Demo mode is only offered when a demo is given.
    val modes = EditorMode.entries.filter { it != EditorMode.DEMO || demo != null }
    // With an assist, the assist state owns the mode and the local value is ignored, even if it
    // was set earlier.
    val chosen = if (assist != null) assistState.mode else local.value
    // A chosen mode that is not on offer falls back to PREVIEW. For example, assist state holding
    // DEMO while demo is null shows the preview. PREVIEW is never filtered out, so the mode always
    // has an index in modes.
    val mode = if (modes.contains(chosen)) chosen else EditorMode.PREVIEW
    // Holds one click tracker per mode. selectMode looks up the tracker for the target mode and
    // calls it only when the mode actually changes.
    val trackers = mapOf(
        EditorMode.CODE to clickTracker(ElementId.SHOW_EDITOR_CODE),
        EditorMode.PREVIEW to clickTracker(ElementId.SHOW_EDITOR_PREVIEW),
        EditorMode.DEMO to clickTracker(ElementId.SHOW_EDITOR_DEMO),
    )
    // Converts the mono style's line height from sp to dp with the current density. Its plain
    // Float value is then used to divide the available height into rows.
    val lineHeight = with(LocalDensity.current) { Mac.type.mono.lineHeight.toDp() }

    // BoxWithConstraints supplies maxHeight, which AssistedEditorContent, as an extension on its
    // scope, turns into a line count.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        AssistedEditorContent(
            lineHeight = lineHeight.value,
            assist = assist,
            state = assistState,
            onProviders = onProviders,
            mode = mode,
            demo = demo,
            text = text,
            onChange = onChange,
            onSave = onSave,
            onCancel = onCancel,
            maxLength = maxLength,
            fieldTag = fieldTag,
            focusRequester = focusRequester,
            description = description,
            placeholder = placeholder,
            modes = modes,
            trackers = trackers,
            localDelegate = local,
        )
    }
}

/**
 * The toolbar row uses this fixed height, and it is added back when sizing the chat so both
 * columns end level.
 */
private val ToolbarHeight: Dp = 40.dp
/**
 * This allowance is subtracted from the box height before dividing by the line height, together
 * with the toolbar and its 8.dp gap.
 */
private val FieldChrome: Dp = 60.dp

/**
 * Content of the assisted editor's constrained box: the mode selector and undo button in a toolbar,
 * the body for the current mode below it, and the assist chat beside them when an assist is present.
 */
@Composable
private fun BoxWithConstraintsScope.AssistedEditorContent(
    lineHeight: Float,
    assist: AssistEditor?,
    state: AssistUiState,
    onProviders: () -> Unit,
    mode: EditorMode,
    demo: EditorDemo?,
    text: String,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    maxLength: Int,
    fieldTag: String?,
    focusRequester: FocusRequester?,
    description: String?,
    placeholder: String?,
    modes: List<EditorMode>,
    trackers: Map<EditorMode, (() -> Unit)?>,
    localDelegate: MutableState<EditorMode>,
) {
    // Rows that fit below the toolbar, its gap and the field chrome; an unbounded box falls back to 20.
    val room = (maxHeight - ToolbarHeight - 8.dp - FieldChrome)
    // Worked example: maxHeight 500.dp and a 16.dp line height give room 500 − 40 − 8 − 60 = 392,
    // and 392 / 16 = 24.5, which toInt truncates to 24 rows. A zero or negative room yields 0 or
    // less, which coerceAtLeast lifts to 6.
    val lines = if (maxHeight == Dp.Infinity) EDITOR_LINES else (room.value / lineHeight).toInt().coerceAtLeast(MIN_EDITOR_LINES)
    // Converts the row count back to a height for the preview, demo and chat, with 12.dp of
    // padding added. With 24 rows of 16.dp this gives 396.dp. The code TextArea gets the same row
    // count through minLines and maxLines instead.
    val fieldHeight = Dp(lineHeight * lines) + 12.dp

    // The editor column takes weight 3 and the chat weight 2, so with an assist the split is
    // 60/40. Without one, the single weighted column takes the whole row.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Stacks the toolbar above the body for the current mode, 8.dp apart; that gap is why 8.dp
        // is subtracted in the room calculation above.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(3f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(ToolbarHeight),
            ) {
                // The options and the selected index both come from the same modes list, so index
                // i in onSelect maps back to modes[i].
                SegmentedControl(
                    options = modes.map { modeLabel(it) },
                    selected = modes.indexOf(mode),
                    onSelect = { selectMode(modes, mode, trackers, assist, localDelegate, it) },
                    modifier = Modifier.testTag("assist-mode").accessibilityGroup(AssistStrings.MODE),
                )
                // The weighted spacer pushes the undo button to the far end of the toolbar.
                Spacer(Modifier.weight(1f))
                // Undo appears only when the assist state reports something to undo, and never
                // without an assist.
                if (state.canUndo && assist != null) {
                    PushButton(
                        text = AssistStrings.UNDO,
                        onClick = assist::undo,
                        modifier = Modifier.testTag("assist-undo"),
                        element = ElementId.UNDO_AI_CHANGE,
                    )
                }
            }

            // LaunchedEffect(Unit) runs onShow once each time the demo branch enters composition.
            // Switching away and back to DEMO calls it again, but recompositions while it stays
            // shown do not.
            if (mode == EditorMode.DEMO && demo != null) {
                // Keyed on Unit, so changes to demo while the pane stays shown do not restart this
                // effect.
                LaunchedEffect(Unit) {
                    demo.onShow()
                }
                // The demo pane gets the same fixed height as the preview, so switching modes does
                // not change the layout height.
                DemoView(demo, Modifier.fillMaxWidth().height(fieldHeight))
            } else if (mode == EditorMode.CODE) {
                // Save and cancel are wired into the text area itself. The fixed min and max lines
                // keep it at the computed height whatever the text length.
                TextArea(
                    value = text,
                    onValueChange = onChange,
                    onSubmit = onSave,
                    onCancel = onCancel,
                    maxLength = maxLength,
                    modifier = Modifier.fillMaxWidth()
                        .then(fieldTag?.let { Modifier.testTag(it) } ?: Modifier),
                    focusRequester = focusRequester,
                    description = description,
                    placeholder = placeholder,
                    minLines = lines,
                    maxLines = lines,
                    style = Mac.type.mono,
                )
            } else {
                // Covers PREVIEW. DEMO without a demo never reaches here as DEMO because of the
                // fallback above.
                MarkdownPreview(
                    text = text,
                    modifier = Modifier.fillMaxWidth().height(fieldHeight),
                )
            }
        }
        // The chat's height is the field height plus the toolbar and the 8.dp gap, which matches
        // the total height of the editor column.
        if (assist != null) {
            AssistChat(
                state = state,
                assist = assist,
                onProviders = onProviders,
                modifier = Modifier.weight(2f)
                    .height(fieldHeight + ToolbarHeight + 8.dp),
            )
        }
    }
}

// Switches to the selected mode: tracks the change if it differs, then hands it to the
// assistant when one is running, otherwise stores it locally.
private fun selectMode(modes: List<EditorMode>, currentMode: EditorMode, trackers: Map<EditorMode, (() -> Unit)?>, assist: AssistEditor?, modeState: MutableState<EditorMode>, it: Int) {
    // it is the segment index. The options were built from this same modes list, so the label and
    // the target line up.
    val target = modes[it]
    // Tapping the segment that is already selected records no click.
    if (target != currentMode) trackers[target]?.invoke()
    // With an assist, the new mode reaches the UI only through the assist's next emitted state,
    // read back as assistState.mode in AssistedEditor.
    if (assist != null) assist.setMode(target) else modeState.value = target
}

/** The demo pane: an optional status row with an action button, then the rendered demo text. */
@Composable
private fun DemoView(demo: EditorDemo, modifier: Modifier) {
    // The status row and the demo text share the pane. The text takes whatever height the row
    // leaves.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The row appears if either a message or an action is present. With only an action, the
        // label renders the empty string so the button still sits at the end.
        if (demo.message != null || demo.action != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the message take the free width and pushes the action button to
                // the row's end.
                Label(
                    text = demo.message.orEmpty(),
                    style = Mac.type.callout,
                    color = Mac.colors.secondaryLabel,
                    modifier = Modifier.weight(1f),
                )
                // Both the button text and its handler must be present. An action without onAction
                // shows no button.
                if (demo.action != null && demo.onAction != null) {
                    PushButton(
                        text = demo.action,
                        onClick = demo.onAction,
                        modifier = Modifier.testTag("assist-demo-action"),
                        element = ElementId.GENERATE_TEMPLATE_DEMO,
                    )
                }
            }
        }
        // A null demo text leaves only the status row. Weight 1f makes the preview fill the
        // remaining pane height and scroll within it.
        if (demo.text != null) {
            MarkdownPreview(
                text = demo.text,
                modifier = Modifier.fillMaxWidth().weight(1f),
                note = AssistStrings.DEMO_NOTE,
                tag = "assist-demo",
            )
        }
    }
}

/**
 * The when is exhaustive over EditorMode, so adding a mode means adding its label here.
 */
private fun modeLabel(mode: EditorMode) = when (mode) {
    EditorMode.CODE -> AssistStrings.CODE
    EditorMode.PREVIEW -> AssistStrings.PREVIEW
    EditorMode.DEMO -> AssistStrings.DEMO
}

/**
 * A fixed key column width makes all header values start at the same x position.
 */
private val HeaderKeyWidth: Dp = 96.dp

/**
 * A scrolling rendering of a complete `.md` document for the assist
 * preview panes.
 *
 * Renders the front-matter header as a labeled block and the body
 * through [PlainMarkdownView]; a blank body shows a placeholder label.
 */
@Composable
private fun MarkdownPreview(
    text: String,
    modifier: Modifier,
    note: String? = null,
    tag: String = "assist-preview",
) {
    // Colors are read once so the pane, the header block and the labels all use the same palette.
    val colors = Mac.colors
    val paneShape = RoundedCornerShape(5.dp)
    // The front matter is split again only when the text changes, not on every recomposition.
    val split = remember(text) { FrontMatter.split(text) }
    // The modifier order matters. Clipping comes before the background and border so they follow
    // the rounded shape. The padding comes after verticalScroll, so it sits inside the scrolling
    // content rather than around the viewport.
    Column(
        modifier = modifier
            .clip(paneShape)
            .background(colors.textBackground)
            .border(Mac.theme.contrast.hairline, Mac.theme.contrast.border(colors.separator), paneShape)
            .verticalScroll(rememberScrollState())
            .padding(12.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The optional note, used for the demo pane, sits above the header and body.
        if (note != null) {
            Label(note, Mac.type.caption, colors.secondaryLabel)
        }
        // The header block is skipped entirely when the front matter has no entries.
        if (split.header.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(colors.separator.copy(alpha = 0.25f))
                    .padding(8.dp)
                    .accessibilityGroup(AssistStrings.HEADER),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Each header pair becomes one row, in the order the split header yields them.
                for ((key, value) in split.header) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The key is truncated to one line within its fixed width; the value may
                        // wrap.
                        Label(
                            key,
                            Mac.type.caption,
                            colors.secondaryLabel,
                            Modifier.width(HeaderKeyWidth),
                            maxLines = 1,
                        )
                        // The value takes the rest of the row through weight and may wrap over
                        // several lines.
                        Label(value, Mac.type.caption, colors.label, Modifier.weight(1f))
                    }
                }
            }
        }
        // A body that is empty or only whitespace shows a placeholder instead of rendering
        // nothing.
        if (split.body.isBlank()) {
            Label(AssistStrings.PREVIEW_EMPTY, Mac.type.body, colors.secondaryLabel)
        } else {
            // The body is rendered with the front matter removed, so header fields do not appear
            // as Markdown text.
            PlainMarkdownView(split.body, null, null)
        }
    }
}

/**
 * Wraps the chat in a file drop area with a slightly larger type scale, and builds a paste handler
 * that the message field uses to attach clipboard files.
 */
@Composable
private fun AssistChat(
    state: AssistUiState,
    assist: AssistEditor,
    onProviders: () -> Unit,
    modifier: Modifier,
) {
    val theme = Mac.theme
    // Steps the type scale up one notch, remembered per theme. It is provided only to the message
    // list, not to the header or input.
    val chat = remember(theme) { theme.copy(type = theme.type.larger(1)) }
    val shape = RoundedCornerShape(10.dp)
    // A paste key press with files on the clipboard attaches them as a drop would.
    val paste = if (state.canAttach && state.connected) {
        // Preview key handling sees the key press before the message field does.
        Modifier.onPreviewKeyEvent(
            remember(assist) {
                { event: KeyEvent ->
                    if (!event.isPaste()) {
                        false
                    } else {
                        // Reads the clipboard's files only at the moment a paste key is pressed.
                        val files = pasted().files
                        // Returns true, which consumes the key, only when there are files and
                        // dropFiles accepts them. A text-only paste returns false and falls
                        // through to the field's normal paste.
                        files.isNotEmpty() && assist.dropFiles(files)
                    }
                }
            },
        )
    } else {
        Modifier
    }
    // The drop target is enabled under the same condition as the paste handler, so dropping and
    // pasting files behave alike.
    FileDropArea(
        enabled = state.canAttach && state.connected,
        onFiles = remember(assist) { assist::dropFiles },
        modifier = modifier.clip(shape),
    ) {
        // The paste modifier is passed down through the body to the input, where it is attached to
        // the message field.
        assistChatDropContent(state, assist, onProviders, chat, shape, paste)
    }
}

// ── Chat ─────────────────────────────────────────────────────────────────────

// Content of the file drop area around the chat.
@Composable
private fun BoxScope.assistChatDropContent(
    state: AssistUiState,
    assist: AssistEditor,
    onProviders: () -> Unit,
    chat: MacTheme,
    shape: RoundedCornerShape,
    paste: Modifier,
) {
    // The drop area's content is the full chat body.
    AssistChatBody(state, assist, onProviders, chat, shape, paste)
}

// Selectable region around the message list; copying hands the selected text to the editor.
@Composable
private fun assistChatSelection(
    selection: TextSelection,
    assist: AssistEditor,
    listState: LazyListState,
    state: AssistUiState,
) {
    // The third argument is the copy action. Copying hands the joined text of the selected parts
    // to the assist rather than writing it here.
    SelectionArea(selection, Modifier.fillMaxSize(), { assist.copySelection(selection.text()) }) {
        // The selection wraps the whole list, so a selection can span several entry cards.
        assistChatList(listState, state, assist, selection)
    }
}

@Composable
private fun assistChatList(
    listState: LazyListState,
    state: AssistUiState,
    assist: AssistEditor,
    selection: TextSelection,
) {
    // The list state is owned by the caller, so the scroll effect in AssistChatBody can move this
    // same list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("assist-chat").accessibilityList(AssistStrings.CHAT),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The item builder is separate from the LazyColumn, so it receives the list scope
        // explicitly.
        assistChatItems(state, assist, selection, this)
    }
}

private fun assistChatItems(
    state: AssistUiState,
    assist: AssistEditor,
    selection: TextSelection,
    listScope: LazyListScope,
) {
    // Keying by entry id lets each card keep its remembered state, such as an open menu, when
    // entries are added. Ids must be unique within the list.
    listScope.items(state.entries, key = { it.id }) { entry ->
        EntryCard(entry, assist, selection)
    }
}

/**
 * Builds the buttons at the end of the message field: attach and send when idle, stop while busy.
 */
@Composable
private fun RowScope.AssistInputAccessory(state: AssistUiState, assist: AssistEditor, palette: MacPalette) {
    // Attach is hidden while a request is running as well as when attaching is not allowed.
    if (state.canAttach && !state.busy) {
        ToolbarButton(
            glyph = Glyph.PAPERCLIP,
            label = AttachStrings.ATTACH,
            onClick = assist::attach,
            modifier = Modifier.testTag("attach-button"),
            tint = palette.label,
            tooltip = AttachStrings.ATTACH_HELP,
            iconSize = ToolbarButtonDefaults.LargeIcon,
            element = ElementId.ATTACH_TO_REQUEST,
        )
    }
    // While busy, stop takes the place of send, so only one of the two is ever shown.
    if (state.busy) {
        ToolbarButton(
            glyph = Glyph.STOP,
            label = AssistStrings.STOP,
            onClick = assist::stop,
            modifier = Modifier.testTag("assist-stop"),
            tint = palette.label,
            tooltip = AssistStrings.STOP,
            iconSize = ToolbarButtonDefaults.LargeIcon,
            element = ElementId.STOP_EDITOR_REQUEST,
        )
    } else {
        // Send stays visible but is disabled until the state allows sending.
        ToolbarButton(
            glyph = Glyph.RETURN,
            label = AssistStrings.SEND,
            onClick = assist::send,
            enabled = state.canSend,
            modifier = Modifier.testTag("assist-send"),
            tint = palette.label,
            tooltip = AssistStrings.SEND_HELP,
            iconSize = ToolbarButtonDefaults.LargeIcon,
            element = ElementId.SEND_EDITOR_REQUEST,
        )
    }
}

/**
 * Names the message field for screen readers. The field itself shows only a placeholder.
 */
private fun SemanticsPropertyReceiver.assistInputSemantics() {
    contentDescription = AssistStrings.INPUT
}

@Composable
private fun AssistChatBody(
    state: AssistUiState,
    assist: AssistEditor,
    onProviders: () -> Unit,
    chat: MacTheme,
    shape: RoundedCornerShape,
    paste: Modifier,
) {
    // The palette is read once and passed to the input accessory.
    val c = Mac.colors
    Column(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .border(Mac.contrast.hairline, Mac.contrast.border(c.separator), shape)
            // The whole panel forms one accessibility group named after the chat title.
            .accessibilityGroup(AssistStrings.TITLE),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Chat header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The sparkles icon is tinted purple to mark the panel as the assistant.
            SidebarIcon(Glyph.SPARKLES, tint = c.purple, size = 28.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Label(
                    AssistStrings.TITLE,
                    style = Mac.type.headline,
                    color = c.label,
                    maxLines = 1,
                )
                // The subtitle depends on whether a provider is connected.
                Label(
                    if (state.connected) AssistStrings.INTRO else AssistStrings.NO_PROVIDER,
                    style = Mac.type.caption,
                    color = c.secondaryLabel,
                )
            }
        }
        // Separates the header from the scrolling conversation.
        HorizontalDivider()

        // The conversation
        val list = rememberLazyListState()
        // One selection object is shared by the selection area and every card, so a card's menu
        // can copy what is selected.
        val selection = rememberTextSelection()
        // Scroll to the newest entry, honouring the reduce-motion setting.
        val reduce = Mac.accessibility.reduceMotion
        // Keyed on the entry count and busy, so the scroll restarts when an entry is added or a
        // reply finishes. With 5 entries it scrolls to index 4.
        LaunchedEffect(state.entries.size, state.busy) {
            // An empty list has no last index, so no scroll is attempted.
            if (state.entries.isNotEmpty()) {
                Motion.scrollToItem(list, state.entries.size - 1, reduce)
            }
        }
        // Weight 1f gives the conversation all height left between the header and the footer.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The larger type applies only inside this provider, to the message list.
            CompositionLocalProvider(LocalMacTheme provides chat) {
                assistChatSelection(selection, assist, list, state)
            }
        }
        // Separates the conversation from the input and footer area.
        HorizontalDivider()

        // Attachment chips and the input exist only with a provider; without one, the footer's
        // providers button is the only control.
        if (state.connected) {
            // Removing a chip and toggling its image-sending option go straight to the assist.
            AttachmentChips(
                files = state.attached,
                onRemove = assist::removeFile,
                onSendImage = assist::toggleImage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 10.dp),
            )
            // The compose area is only shown while the field is writable for AI actions.
            WhenWritable(
                WriteAction.AI,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 10.dp),
            ) { AssistChatInput(state, assist, paste, c) }
        }
        // The footer is right aligned and holds either the providers button or the model picker or
        // label.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The three branches are exclusive: no provider, several models, or one model at most.
            if (!state.connected) {
                // No provider yet: offer a way to the providers settings.
                Box(Modifier.testTag("assist-no-provider")) {
                    // The button calls onProviders, which the caller supplies to open the
                    // providers settings.
                    PushButton(
                        SettingsStrings.GO_TO_PROVIDERS,
                        onProviders,
                        element = ElementId.GO_TO_PROVIDERS,
                    )
                }
            } else if (state.models.size > 1) {
                // Model picker for this editor session.
                Label(AssistStrings.MODEL, style = Mac.type.caption, color = c.secondaryLabel, maxLines = 1)
                // The selected index is −1 when no model's choice equals state.model.
                GroupedPicker(
                    label = AssistStrings.MODEL,
                    options = state.models.picks(),
                    selected = state.models.indexOfFirst { it.choice == state.model },
                    onSelect = { chooseModelAt(state, assist, it) },
                    modifier = Modifier.testTag("assist-model"),
                    element = ElementId.CHOOSE_EDITOR_MODEL,
                    values = state.models.trackedValues(),
                )
            } else {
                // With one model, its label is shown as plain text; an empty list shows nothing.
                state.models.firstOrNull()?.let {
                    Label(AssistStrings.model(it.label), style = Mac.type.caption, color = c.secondaryLabel, maxLines = 1)
                }
            }
        }
    }
}

// The chat body's message field: typing edits the input, clearing empties it.
@Composable
private fun AssistChatInput(
    state: AssistUiState,
    assist: AssistEditor,
    paste: Modifier,
    c: MacPalette,
) {
    // The arguments are positional: the current input, typing, sending, and a clear action that
    // types an empty string.
    MessageField(
        state.input,
        assist::type,
        assist::send,
        { assist.type("") },
        Modifier.fillMaxWidth(),
        Modifier.testTag("assist-input").semantics { assistInputSemantics() }.then(paste),
        AssistStrings.PLACEHOLDER,
    ) {
        // The accessory runs in the field's row scope, after the text.
        AssistInputAccessory(state, assist, c)
    }
}

// Picks the model at the given index; an index outside the list is ignored.
private fun chooseModelAt(state: AssistUiState, assist: AssistEditor, index: Int) {
    // Passes the model's choice value to the assist, not its label.
    state.models.getOrNull(index)?.let { assist.choose(it.choice) }
}

// The entry card's header: the model badge and a button that copies the message.
@Composable
private fun EntryCardHeader(entry: ChatEntry, c: MacPalette, assist: AssistEditor) {
    // The badge takes the free width and one line, which pushes the copy button to the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label(
            AssistStrings.badge(entry.model),
            Mac.type.callout,
            c.secondaryLabel,
            Modifier.weight(1f),
            1,
        )
        // Copies the whole message by entry id; the assist resolves the id to its content.
        ToolbarButton(
            Glyph.COPY,
            AssistStrings.COPY_MESSAGE,
            { assist.copy(entry.id) },
            Modifier.testTag("assist-copy"),
            size = 22.dp,
            tooltip = AssistStrings.COPY_MESSAGE,
            element = ElementId.COPY_EDITOR_MESSAGE,
        )
    }
}

// The files sent with the entry, aligned to the start.
@Composable
private fun EntryCardFiles(entry: ChatEntry) {
    // Shows the files that were sent with this request.
    SentFiles(entry.files, alignment = Alignment.Start)
}

/** The request, the reply, and the rewrite outcome. The changed indicator, the problems that kept the edit from
 * applying, and an error in [entry.error] show beneath the reply. Every card carries a menu with Copy for the current
 * selection and Copy for the whole message. */
@Composable
private fun EntryCard(entry: ChatEntry, assist: AssistEditor, selection: TextSelection) {
        // The palette is read once for the header and the request label.
        val c = Mac.colors
        // Remembered per card; the list's item key keeps this flag tied to the right entry.
        var menu by remember { mutableStateOf(false) }
        // A secondary click opens the card's menu.
        ReplyCard(Modifier.testTag("assist-entry").secondaryClick { menu = true }) {
            // The header is excluded from selection, so the badge and button text never end up in
            // copied text.
            DisableSelection { EntryCardHeader(entry, c, assist) }
            // The request is shown in quotes, with an accessibility group that carries the
            // unquoted request.
            Label(
                "“${entry.request}”",
                style = Mac.type.body,
                color = c.label,
                modifier = Modifier.accessibilityGroup(AssistStrings.request(entry.request)),
            )
            // File chips are also excluded from selection.
            DisableSelection { EntryCardFiles(entry) }
            // With neither a reply nor an error, the request is still running.
            if (entry.reply == null && entry.error == null) {
                Label(AssistStrings.GENERATING, style = Mac.type.body, color = c.secondaryLabel)
            } else {
                // A reply that is empty or only whitespace renders nothing.
                entry.reply?.takeIf { it.isNotBlank() }?.let { PlainMarkdownView(it, null, null) }
            }
            // Marks a reply whose rewrite changed the text.
            if (entry.changed) StatusText(StatusKind.SUCCESS, AssistStrings.CHANGED, style = Mac.type.caption)
            // The not-applied heading is shown once, followed by one warning line per problem.
            if (entry.problems.isNotEmpty()) {
                StatusText(StatusKind.WARNING, AssistStrings.NOT_APPLIED, style = Mac.type.caption)
                entry.problems.forEach { StatusText(StatusKind.WARNING, it, style = Mac.type.caption) }
            }
            // An error shows even when a partial reply is present.
            entry.error?.let { StatusText(StatusKind.ERROR, it, style = Mac.type.caption) }
            // The flag is read into a local before building the menu.
            val menuOpen = menu
            // listOfNotNull drops the selection Copy while nothing is selected, so the menu then
            // holds only Copy message.
            val items = listOfNotNull(
                MenuItem(
                    AssistStrings.COPY,
                    element = ElementId.COPY_SELECTION,
                    glyph = Glyph.COPY,
                    onClick = { assist.copySelection(selection.text()) },
                ).takeIf { !selection.isEmpty },
                MenuItem(
                    AssistStrings.COPY_MESSAGE,
                    element = ElementId.COPY_EDITOR_MESSAGE,
                    glyph = Glyph.COPY,
                    onClick = { assist.copy(entry.id) },
                ),
            )
            // Dismissing the menu clears the flag, so the next secondary click opens it again.
            ActionMenu(open = menuOpen, items = items, onDismiss = { menu = false })
        }
    }

// Joins the selected parts, one per line.
private fun TextSelection.text(): String = parts.joinToString("\n") { it.text }

// `EditorPage` is the shared page shell: title, content, and the cancel/keep/discard flow.
// Escape is caught before the page's content sees it: while the discard prompt is shown it
// keeps the edits, otherwise it cancels.
@Composable
fun EditorPage(
    title: String,
    discarding: Boolean,
    onCancel: () -> Unit,
    onKeep: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered on discarding and both callbacks, so the handler always sees their current
    // values. onDiscard is not used here.
    val onKey = remember(discarding, onKeep, onCancel) {
        { event: KeyEvent ->
            val escape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
            // While the discard prompt shows, Escape keeps editing; otherwise it requests a
            // cancel, which the caller may turn into discarding.
            if (escape) if (discarding) onKeep() else onCancel()
            // Returning true consumes the Escape, so content such as a text area's own cancel does
            // not also react to it.
            escape
        }
    }
    // The preview key handler on the outer box runs before any child's handler.
    Box(
        modifier
            .fillMaxSize()
            .background(Mac.colors.windowBackground)
            .onPreviewKeyEvent(onKey)
            .accessibilityGroup(title),
    ) {
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The page title heads the column, above the caller's content.
            Heading(title, Mac.type.headline)
            // Content runs in the padded column scope with 14.dp spacing.
            content()
        }
        // Drawn after the column in the same Box, so the scrim and sheet cover the page content.
        if (discarding) {
            // TrackedSheet wraps the sheet with the discard-changes element id.
            Scrim { TrackedSheet(ElementId.DISCARD_CHANGES) { DiscardSheet(onDiscard = onDiscard, onKeep = onKeep) } }
        }
    }
}

/** The discard confirmation sheet. Dismissing it keeps editing. */
@Composable
fun DiscardSheet(onDiscard: () -> Unit, onKeep: () -> Unit) {
    // Dismissing the sheet calls onKeep, the same as the Keep button.
    Sheet(title = AssistStrings.DISCARD_TITLE, onDismiss = onKeep, modifier = Modifier.testTag("assist-discard")) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Heading(AssistStrings.DISCARD_TITLE, Mac.type.headline)
            Label(AssistStrings.DISCARD_BODY, Mac.type.body)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                PushButton(AssistStrings.KEEP, onKeep, element = ElementId.KEEP_EDITING)
                // Only Discard is marked destructive and calls onDiscard.
                PushButton(AssistStrings.DISCARD, onDiscard, destructive = true, element = ElementId.DISCARD_CHANGES)
            }
        }
    }
}
