package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Motion
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityList
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.floatingPanel
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.StatusText
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.clickTracker
import androidx.compose.foundation.layout.Box
import com.dralevo.aparte.ui.designsystem.PushButton
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked
import androidx.compose.runtime.rememberUpdatedState
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.ReplyBubble
import com.dralevo.aparte.ui.designsystem.UserBubble
import com.dralevo.aparte.ui.designsystem.secondaryClick
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import androidx.compose.foundation.shape.CircleShape
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.ui.assistant.PendingFile
import com.dralevo.aparte.ui.designsystem.LocalBubbleLabel
import com.dralevo.aparte.ui.designsystem.WhenWritable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.dralevo.aparte.ui.assistant.AttachmentChips
import com.dralevo.aparte.ui.designsystem.SendButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.copyText
import com.dralevo.aparte.ui.designsystem.isPaste
import com.dralevo.aparte.ui.designsystem.pasted
import androidx.compose.foundation.layout.RowScope
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import com.dralevo.aparte.ui.designsystem.ChatBubbles
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView
import com.dralevo.aparte.ui.designsystem.Tooltip
import com.dralevo.aparte.ui.designsystem.replyFill
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.ReplyCard

/** Default width of the assistant dock at the trailing edge. */
internal val NoteAssistantWidth = 340.dp

/** The faint fill behind a suggestion, translucent so it reads in either appearance. */
@Composable
internal fun fill(): Color = if (Mac.theme.dark) Color.White.copy(alpha = 0.05f) else Color.Black.copy(alpha = 0.03f)

/** The stronger fill behind a chip. */
@Composable
internal fun fill2(): Color = if (Mac.theme.dark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f)

/**
 * The note assistant as a pane beside the page: header, an optional notice,
 * the conversation and, when connected, the composer with its model row.
 */
@Composable
internal fun NoteAssistantPanel(
    state: NoteAssistUiState,
    assistant: NoteAssistant,
    kind: PageKind,
    onCite: (FoundSource) -> Unit,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
    /** Whether attaching is offered at all; still gated by the state. */
    canAttach: Boolean = true,
    /** Panel width. */
    width: Dp = NoteAssistantWidth,
    /** Notice shown while [AssistScope.NOTE] is the scope. */
    notice: String? = null,
    /** Copy handler for suggestions. */
    onCopy: (String) -> Unit = ::copyText,
) {
    val c = Mac.colors
    // Set by the drop target's onDropping callback and drives the outline below.
    var hovering by remember { mutableStateOf(false) }
    // Collected here so the thread recomposes when the assistant's note state changes.
    val noteState = assistant.noteState.collectAsState()
    Column(
        modifier = modifier
            .testTag("note-panel")
            .accessibilityGroup(NoteStrings.ASSISTANT)
            .width(width)
            .fillMaxHeight()
            .floatingPanel(PanelInsets.End)
            .dropTarget(
                onHover = { hovering = it },
                filesOnly = false,
                onMove = null,
                // Files only land where attaching is offered; a locked note takes none.
                onDrop = { transfer, _ -> (canAttach || transfer.files.isEmpty()) && assistant.drop(transfer) },
            )
            // Outline the pane while a drag hovers it.
            .then(
                if (hovering) Modifier.border(2.dp, c.accent.copy(alpha = 0.7f))
                else Modifier,
            ),
    ) {
        Header(state, assistant)
        // A non-null notice stays hidden unless the scope is NOTE.
        if (notice != null && state.scope == AssistScope.NOTE) {
            StatusText(
                StatusKind.WARNING,
                notice,
                Mac.type.caption,
                Modifier
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag("note-assistant-locked-notice"),
            )
            HorizontalDivider()
        }
        val list = rememberLazyListState()
        val reduce = Mac.accessibility.reduceMotion
        // Keyed on entry count, busy flag and scope, so the scroll also reruns when only busy or
        // scope changes, even with no new entry.
        LaunchedEffect(state.entries.size, state.busy, state.scope) {
            // Keep the newest entry in view as the thread grows.
            if (state.entries.isNotEmpty()) {
                // Index is entries.size, one past the last entry's index: with 3 entries it
                // targets index 3. Reduced motion is passed on so the scroll can skip animation.
                Motion.scrollToItem(list, state.entries.size, reduce)
            }
        }
        // Weight 1 gives the list all height left after the header, notice and composer, which
        // keep their natural size.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("note-chat")
                .accessibilityList(NoteStrings.CHAT),
            state = list,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            entriesContent(state, assistant, kind, onProviders, noteState, onCite, onCopy)
        }
        // Read-only wins over connected: an archived note shows only this notice, never the
        // composer. When neither holds, no input area is shown.
        if (state.readOnly) {
            HorizontalDivider()
            Label(
                NoteStrings.ARCHIVE_NOTICE,
                Mac.type.caption.copy(lineHeight = 15.sp),
                c.secondaryLabel,
                Modifier
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .testTag("note-assistant-archive-notice"),
            )
        } else if (state.connected) {
            // The caller's canAttach can only narrow attaching; it never enables it when the state
            // says no.
            ChatComposer(
                state.input,
                state.attached,
                canAttach && state.canAttach,
                state.canSend,
                state.busy,
                NoteStrings.PLACEHOLDER_NOTE,
                assistant,
                ElementId.SEND_NOTE_REQUEST,
                ElementId.STOP_NOTE_REQUEST,
            )
            ChatModelRow(
                state.models,
                state.model,
                assistant::choose,
                ElementId.CHOOSE_NOTE_MODEL,
            )
        }
    }
}

// Top row of the note assistant panel: the assistant label, the scope selector and
// the clear-chat button.
@Composable
private fun Header(state: NoteAssistUiState, assistant: NoteAssistant) {
    val c = Mac.colors
    val track = clickTracker(ElementId.SET_ASSISTANT_SCOPE)
    // The top padding sits outside the 32dp height, so the row takes 42dp and its children centre
    // in the lower 32dp band.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .height(32.dp)
            .padding(start = 16.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes the leftover width, pushing the selector and clear button to
        // the end.
        Label(
            NoteStrings.ASSISTANT,
            Mac.type.headline,
            c.label,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .semantics {
                    contentDescription = NoteStrings.ASSISTANT
                    // Marks the label as a heading so screen readers can jump to the panel.
                    heading()
                },
        )
        // The agent scope: this note vs every note.
        if (state.archive || state.readOnly) {
            // The onSelect lambda is rebuilt whenever state, track or assistant changes.
            SegmentedControl(
                options = listOf(NoteStrings.THIS_NOTE, NoteStrings.EVERYTHING),
                selected = state.scope.ordinal,
                onSelect = remember(state, track, assistant) {
                    // The index maps straight onto AssistScope.entries, so the options list must
                    // stay in the enum's declaration order, matching selectedIndex from ordinal.
                    { index -> selectScope(state, track, assistant, index) }
                },
                modifier = Modifier.testTag("note-scope").accessibilityGroup(NoteStrings.SCOPE),
            )
        }
        // Clear the conversation; disabled until there is something to clear.
        ToolbarButton(
            glyph = Glyph.TRASH,
            label = NoteStrings.CLEAR_CHAT,
            onClick = remember(assistant) { assistant::askClear },
            modifier = Modifier.testTag("note-clear-chat"),
            enabled = state.canClear,
            tooltip = NoteStrings.CLEAR_CHAT,
            element = ElementId.ASK_CLEAR_NOTE_CHAT,
            iconSize = 15.dp,
        )
    }
}

// Intro block of the notes assistant: title, hint text, and either a button leading to the
// providers or the list of suggestions for the current page kind.
@Composable
private fun Intro(
    state: NoteAssistUiState,
    assistant: NoteAssistant,
    kind: PageKind,
    onProviders: () -> Unit,
) {
    val c = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(text = NoteStrings.INTRO_NOTE_TITLE, style = Mac.type.headline, color = c.label)
        // This uses the same flag as the branch below, so the hint text always matches whether the
        // button or the suggestions are shown.
        Label(
            text = if (state.connected) NoteStrings.INTRO_NOTE else NoteStrings.NO_PROVIDER,
            style = Mac.type.callout.copy(lineHeight = 17.sp),
            color = c.secondaryLabel,
        )
        if (!state.connected) {
            // Tests can find the button by this tag, so renaming it breaks them.
            Box(Modifier.padding(top = 8.dp).testTag("note-no-provider")) {
                PushButton(
                    NoteStrings.GO_TO_PROVIDERS, onClick = onProviders,
                    element = ElementId.GO_TO_PROVIDERS,
                )
            }
        } else {
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The visible label is also the text handed to assistant.suggest, so rewording a
                // suggestion changes what gets sent. If this kind has no suggestions, only the
                // padded, empty column is drawn.
                for (label in NoteStrings.suggestions(kind)) {
                    ChatSuggestion(
                        label, fill(),
                        element = ElementId.NOTE_SUGGESTION,
                        onClick = { assistant.suggest(label) },
                    )
                }
            }
        }
    }
}

// One tappable chat suggestion inside a bordered, rounded box.
@Composable
fun ChatSuggestion(
    text: String,
    background: Color,
    element: ElementId,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = Mac.colors
    // Clip, border and press feedback all share this shape, so fill, outline and ripple follow the
    // same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters: clip precedes background so the fill is rounded, and padding comes
    // last so the text sits inset within the border while the whole box, padding included, takes
    // taps.
    Label(
        text = text,
        style = Mac.type.callout.copy(lineHeight = 16.sp),
        color = c.label,
        modifier = modifier
            .fillMaxWidth()
            .testTag("note-suggestion")
            .clip(shape)
            .background(background)
            .border(Mac.contrast.hairline, Mac.contrast.border(c.separator), shape)
            .pressable(shape = shape, onClick = tracked(element, onClick))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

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
	onUndoAction: (entryId: Int, index: Int) -> Unit,
	waiting: Boolean = false,
	badge: String? = null,
	onUndo: (() -> Unit)? = null,
	onChoose: (entryId: Int, index: Int, choice: Int) -> Unit = { _, _, _ -> },
	markdown: Boolean = false,
	header: (@Composable () -> Unit)? = null,
	footer: (@Composable () -> Unit)? = null,
	// The default passes the text straight to the clipboard.
	onCopy: (String) -> Unit = ::copyText,
	plain: Boolean = false,
	formulas: (String) -> ShownReply? = { null },
) {
	val colors = Mac.colors
	val shape = RoundedCornerShape(Radius.bubble)
	val requestMenu = remember { mutableStateOf(false) }
	val replyMenu = remember { mutableStateOf(false) }
	// rememberUpdatedState keeps the newest tracked handler for the secondary-click lambda.
	val openRequestMenu = rememberUpdatedState(tracked(ElementId.CHAT_MESSAGE_MENU) { requestMenu.value = true })
	val openReplyMenu by rememberUpdatedState(tracked(ElementId.CHAT_MESSAGE_MENU) { replyMenu.value = true })
	val source = entry.reply?.takeIf { it.isNotBlank() }
	// formulas runs only on a non-blank reply. Its default returns null, which means the plain
	// reply is shown.
	val shown = source?.let(formulas)
	// Blank text counts as no reply: without one, the bubble gets no secondary-click handler and
	// the copy menu receives null.
	val reply = (shown?.text ?: entry.reply)?.takeIf { it.isNotBlank() }
	Column(
		modifier = Modifier.fillMaxWidth().testTag("note-entry"),
		verticalArrangement = Arrangement.spacedBy(6.dp),
		horizontalAlignment = Alignment.Start,
	) {
		// Opening entries have no request bubble.
		if (!entry.opening) {
			UserBubble(modifier = Modifier.testTag("note-request")) {
				UserBubbleContent(entry, openRequestMenu, onCopy, requestMenu)
			}
		}
		ReplyBubble(
			modifier = Modifier.testTag("note-reply")
				.then(if (reply != null) Modifier.secondaryClick { openReplyMenu() } else Modifier),
		) {
			ReplyBubbleContent(
				shown, entry, onUndo, onSuggest, onUndoAction, onCite, waiting, shape, plain, onChoose,
				markdown, header, reply, onCopy, replyMenu,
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

/**
 * The action's optional question followed by one row per choice. Rows stay pressable until a
 * choice has been picked; the picked row is then highlighted and the others are dimmed.
 */
@Composable
private fun Choices(action: NoteAction, onChoose: (Int) -> Unit) {
  val c = Mac.colors
  val shape = RoundedCornerShape(8.dp)
  Column(
    modifier = Modifier.testTag("note-choices"),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // With no question, the rows start at the top.
    action.question?.let { Label(it, Mac.type.callout, c.label) }
    action.choices.forEachIndexed { i, choice ->
      val picked = action.picked == i
      // If picked is set but outside the choices' indices, every row is dimmed and none is
      // highlighted.
      val resolved = action.picked != null
      // Once any choice is picked, the pressable modifier is dropped, so rows cannot be chosen
      // again. onChoose gets the row's index in action.choices, the same index that action.picked
      // is compared against.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .testTag(NoteTags.choice(i))
          .clip(shape)
          .background(if (picked) c.accent.copy(alpha = 0.12f) else c.textBackground)
          .border(
            Mac.contrast.hairline,
            Mac.contrast.border(if (picked) c.accent else c.separator),
            shape,
          )
          .then(
            if (!resolved) Modifier.pressable(shape, onClick = tracked(ElementId.PICK_CHAT_CHOICE) { onChoose(i) })
            else Modifier,
          )
          .semantics(mergeDescendants = true) {
            role = Role.Button
            // The merged node reads label and detail as one button description.
            contentDescription = if (choice.detail.isEmpty()) choice.label else "${choice.label} — ${choice.detail}"
          }
          .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The label takes only the width its text needs (fill = false), so the Spacer can push the
        // detail to the trailing edge. A long label is cut to one line.
        Label(
          choice.label, Mac.type.callout.copy(fontWeight = FontWeight.SemiBold),
          color = if (!resolved || picked) c.label else c.secondaryLabel,
          modifier = Modifier.weight(1f, fill = false),
          maxLines = 1,
        )
        if (choice.detail.isNotEmpty()) {
          Spacer(Modifier.weight(1f))
          Label(choice.detail, Mac.type.caption, c.secondaryLabel, maxLines = 1)
        }
      }
    }
  }
}

// Draws one note citation: its label, an optional arrow, and the quoted passage.
@Composable
private fun Citation(citation: NoteCitation, onCite: (FoundSource) -> Unit, grouped: Boolean = false) {
    val colors = Mac.colors
    // Corners are square when grouped. Clipping and the press feedback both use this shape, so
    // they stay inside the surrounding container instead of rounding within it.
    val shape = RoundedCornerShape(if (grouped) 0.dp else 8.dp)
    // Grouped renders bare so the surrounding shape is the container;
    // standalone draws its own card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("note-citation")
            .clip(shape)
            .then(
                if (grouped) Modifier
                else Modifier.background(colors.textBackground)
                    .border(Mac.contrast.hairline, Mac.contrast.border(colors.separator), shape)
            )
            .pressable(
                shape,
                tracked(ElementId.OPEN_CITATION, remember(citation, onCite) { { onCite(citation.source) } })
            )
            .semantics(true) {
                // An empty quote drops the colon and trailing text, which matches the body: the
                // quote line below is also skipped when empty. The merged semantics read the whole
                // card as one pressable element.
                contentDescription = if (citation.quote.isEmpty()) "Open cited passage in its file"
                else "Open cited passage in its file: ${citation.quote}"
            }
            .padding(horizontal = if (grouped) 14.dp else 10.dp, vertical = if (grouped) 10.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // The label's weight with fill = false lets it shrink and cut off at one line, so the
        // arrow is not pushed out.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Grouped uses the medium-weight callout; standalone uses the compact caption.
            Label(
                citation.label,
                if (grouped) Mac.type.callout.copy(fontWeight = FontWeight.Medium)
                else Mac.type.caption.copy(fontSize = 11.sp),
                colors.accent,
                Modifier.weight(1f, fill = false),
                maxLines = 1
            )
            if (!grouped) GlyphIcon(Glyph.ARROW_UP_RIGHT, colors.accent, size = 10.dp)
        }
        // With an empty quote, only the label row is drawn.
        if (citation.quote.isNotEmpty()) {
            // Long quotes are capped at four lines in both layouts.
            Label(
                NoteStrings.quoted(citation.quote),
                if (grouped) Mac.type.callout.copy(lineHeight = 18.sp)
                else Mac.type.callout.copy(lineHeight = 16.sp),
                // Grouped quotes use the secondary label colour; standalone keeps the label colour.
                if (grouped) colors.secondaryLabel else colors.label,
                maxLines = 4
            )
        }
    }
}

/**
 * Pill-shaped chip for one attached file name. The name is kept to a single line so long names
 * cannot grow the chip's height.
 */
@Composable
private fun FileChip(name: String) {
    val c = Mac.colors
    // Inside a chat bubble, tint the chip with the bubble's own label color.
    val onBubble = LocalBubbleLabel.current
    // The background is the bubble label color at 20% alpha when inside a bubble, and the fill2()
    // fill otherwise.
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(onBubble?.copy(alpha = 0.2f) ?: fill2())
                .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text follow the same rule: the bubble label color when it is set, else the
        // theme's secondaryLabel or label color.
        GlyphIcon(Glyph.PAPERCLIP, onBubble ?: c.secondaryLabel, size = 11.dp)
        Label(name, Mac.type.caption.copy(fontSize = 11.sp), onBubble ?: c.label, maxLines = 1)
    }
}

/**
 * The panel's chat composer, shown only while AI writes are allowed.
 */
@Composable
fun ChatComposer(
    input: String,
    attached: List<PendingFile>,
    canAttach: Boolean,
    canSend: Boolean,
    busy: Boolean,
    placeholder: String,
    chat: ChatInput,
    sendElement: ElementId,
    stopElement: ElementId,
    modifier: Modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp),
    large: Boolean = false,
) = WhenWritable(WriteAction.AI, modifier) {
    // This body runs only through WhenWritable with WriteAction.AI.
    chatComposerContent(
        input = input,
        attached = attached,
        canAttach = canAttach,
        canSend = canSend,
        busy = busy,
        placeholder = placeholder,
        chat = chat,
        sendElement = sendElement,
        stopElement = stopElement,
        modifier = modifier,
        large = large,
    )
}

// The chat composer: attachments, the text field and the send or stop control.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun WritableChatComposer(
    input: String,
    attached: List<PendingFile>,
    canAttach: Boolean,
    canSend: Boolean,
    busy: Boolean,
    placeholder: String,
    chat: ChatInput,
    sendElement: ElementId,
    stopElement: ElementId,
    @Suppress("MagicNumber") modifier: Modifier =
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp),
    large: Boolean = false,
) {
    val c = Mac.colors
    val theme = Mac.theme
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AttachmentChips(attached, onRemove = chat::removeFile, onSendImage = chat::toggleImage)
        val source = remember { MutableInteractionSource() }
        // Focus drives the border below: 1.5dp in the focus-ring colour when focused, otherwise
        // the theme's hairline and separator border.
        val focused by source.collectIsFocusedAsState()
        val shape = RoundedCornerShape(Radius.composer)
        // Holding a TextFieldValue, not just the string, keeps the caret and selection across
        // recompositions. It starts with the caret after the last character.
        var field by remember { mutableStateOf(TextFieldValue(input, TextRange(input.length))) }
        // Follow input changed from outside, with the caret at the end.
        if (field.text != input) field = TextFieldValue(input, TextRange(input.length))
        // Enter and the send button share this one callback, so both go through
        // tracked(sendElement).
        val send = tracked(sendElement) { chat.send() }
        @Suppress("MagicNumber") val height = if (large) 44.dp else 40.dp
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = height)
                .clip(shape)
                .background(c.label.copy(alpha = theme.contrast.fillAlpha(0.06f)))
                .border(
                    if (focused) 1.5.dp else theme.contrast.hairline,
                    if (focused) c.focusRing else theme.contrast.border(c.separator),
                    shape,
                )
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The attach button is left out entirely, not disabled, when attaching isn't allowed.
            if (canAttach) {
                ToolbarButton(
                    Glyph.PAPERCLIP,
                    NoteStrings.ATTACH_REQUEST,
                    onClick = chat::attach,
                    modifier = Modifier.testTag("note-attach-request"),
                    tooltip = NoteStrings.ATTACH_REQUEST,
                    iconSize = ToolbarButtonDefaults.LargeIcon,
                    element = ElementId.ATTACH_TO_REQUEST,
                )
            }
            // Reading body when `large`, otherwise the body style with an 18sp line height.
            val style = if (large) theme.type.reading().body else theme.type.body.copy(lineHeight = 18.sp)
            // The field grows from one to seven lines and scrolls past that. The Row's minimum
            // height keeps a single line at 40dp, or 44dp when large.
            BasicTextField(
                value = field,
                onValueChange = { new ->
                    field = new
                    if (new.text != input) chat.type(new.text)
                },
                textStyle = style.copy(color = c.label),
                cursorBrush = SolidColor(c.accent),
                maxLines = 7,
                minLines = 1,
                modifier =
                    Modifier.weight(1f)
                        .testTag("note-input")
                        // Intercept a clipboard file before the field takes the paste.
                        // Plain text falls through to the underlying field.
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // A paste key is consumed only when the clipboard holds files,
                            // attaching is offered and chat.drop accepts them. Otherwise it returns false, so the field
                            // pastes the text itself.
                            if (ev.isPaste()) {
                                val p = pasted()
                                return@onPreviewKeyEvent p.files.isNotEmpty() && canAttach && chat.drop(p)
                            }
                            // Enter without Shift sends and consumes the key. Shift+Enter returns
                            // false, so the field inserts a newline.
                            if ((ev.key == Key.Enter || ev.key == Key.NumPadEnter) && !ev.isShiftPressed) {
                                send()
                                true
                            } else {
                                false
                            }
                        }
                        .padding(horizontal = 2.dp, vertical = 5.dp),
                interactionSource = source,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder uses the field's own style with a dimmer colour. It is
                        // drawn under the inner field in the same Box, so the caret stays visible
                        // while the field is empty.
                        if (field.text.isEmpty()) {
                            BasicText(
                                placeholder,
                                style = (if (large) theme.type.reading().body else theme.type.body.copy(lineHeight = 18.sp))
                                    .copy(color = c.tertiaryLabel),
                            )
                        }
                        inner()
                    }
                },
            )
            // While busy, the stop control takes the send button's place.
            if (busy) {
                ToolbarButton(
                    Glyph.STOP,
                    NoteStrings.STOP,
                    onClick = chat::stop,
                    modifier = Modifier.testTag("note-stop"),
                    tint = c.label,
                    tooltip = NoteStrings.STOP,
                    iconSize = ToolbarButtonDefaults.LargeIcon,
                    element = stopElement,
                )
            } else {
                SendButton(
                    onClick = { send() },
                    enabled = canSend,
                    tooltip = NoteStrings.SEND_HELP,
                    label = NoteStrings.SEND,
                    modifier = Modifier.testTag("note-send"),
                )
            }
        }
    }
}

/**
 * Row with the model picker of the note assistant. With a single model it shows that model's name instead of a picker.
 */
@Composable
internal fun ChatModelRow(
    models: List<ModelOption>,
    model: ModelChoice?,
    onChoose: (ModelChoice) -> Unit,
    element: ElementId,
    modifier: Modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 12.dp),
    leading: @Composable RowScope.() -> Unit = {},
) {
    val c = Mac.colors
    // spacedBy with Alignment.End packs leading and the picker or caption against the end edge, 8
    // dp apart.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // With one option, its name shows as a one-line caption. With an empty list, nothing
        // follows leading.
        when {
            // The picker appears only with two or more options. The selected index is -1 when
            // model is null or matches no option. onSelect is remembered on models and onChoose,
            // so it is rebuilt only when either changes.
            models.size > 1 ->
                GroupedPicker(
                    label = NoteStrings.MODEL,
                    options = models.picks(),
                    selected = models.indexOfFirst { it.choice == model },
                    onSelect = remember(models, onChoose) { { onChoose(models[it].choice) } },
                    modifier = Modifier.testTag("note-model"),
                    element = element,
                    values = models.trackedValues(),
                )
            else -> models.firstOrNull()?.let { Label(it.name, Mac.type.caption, c.secondaryLabel, maxLines = 1) }
        }
    }
}

/**
 * Confirmation sheet for clearing this note's chat, shown only while [NoteAssistUiState.clearing] is set.
 */
@Composable
internal fun ClearChatSheet(state: NoteAssistUiState, assistant: NoteAssistant) {
    // Returning first means no sheet is composed while clearing is false.
    if (!state.clearing) return
    ClearChatTrackedSheet(assistant, state)
}

/** Fills the chat list: the intro while there are no entries, then one item per entry. */
private fun LazyListScope.entriesContent(
    state: NoteAssistUiState,
    assistant: NoteAssistant,
    kind: PageKind,
    onProviders: () -> Unit,
    noteState: State<NoteUiState>,
    onCite: (FoundSource) -> Unit,
    onCopy: (String) -> Unit,
) {
    // The intro item is always present under a fixed key, but it renders nothing once any entry
    // exists.
    item(key = "intro") { if (state.entries.isEmpty()) Intro(state, assistant, kind, onProviders) }
    // The note text is read once per list build and passed unchanged to every entry.
    val noteText = noteState.value.text
    // The "entry-" prefix keeps entry keys from colliding with the "intro" key.
    items(state.entries, key = { "entry-${it.id}" }) { entry ->
        // True for the last entry while it is still opening and the assistant is idle.
        val waiting = entry.opening && entry == state.entries.last() && !state.busy
        ChatEntryCard(
            entry = entry,
            onCite = onCite,
            onSuggest = remember(assistant) { { text: String -> assistant.suggest(text) } },
            onUndoAction = remember(assistant) { { id: Int, index: Int -> assistant.undoAction(id, index) } },
            waiting = waiting,
            badge = NoteStrings.badge(entry.model),
            // Only the entry whose edits can still be undone gets the undo button.
            onUndo = remember(assistant, entry) { { assistant.undo(entry.id) } }.takeIf { state.undoable == entry.id },
            onChoose = remember(assistant) { { id: Int, index: Int, choice: Int -> assistant.choose(id, index, choice) } },
            onCopy = onCopy,
            // noteText is captured when this is built; the year is read on every call.
            formulas = remember(noteText, assistant) { { reply: String -> NoteFormulas.reply(reply, noteText, assistant.year) } },
        )
    }
}
private fun selectScope(state: NoteAssistUiState, track: (() -> Unit)?, assistant: NoteAssistant, i: Int) {
    // i must be a valid index into AssistScope.entries, otherwise this throws.
    val picked = AssistScope.entries[i]
    // track fires only on a real change, while setScope runs even when the same scope is
    // re-picked.
    if (picked != state.scope && track != null) track()
    assistant.setScope(picked)
}

@Composable
private fun FlowRowScope.entryFileChips(e: NoteChatEntry) {
    e.files.forEach { FileChip(it) }
}

/**
 * The content of a user's request bubble: the request text, the attached files (when there
 * are any) and the copy menu for the request.
 */
@Composable
private fun ColumnScope.UserBubbleContent(
    entry: NoteChatEntry,
    openRequestMenu: State<() -> Unit>,
    onCopy: (String) -> Unit,
    requestMenu: MutableState<Boolean>,
) {
    Label(
        text = entry.request,
        style = Mac.type.body.copy(lineHeight = (Mac.type.body.lineHeight.value + 2).sp),
        color = ChatBubbles.label,
        modifier =
            Modifier
                // A secondary click opens the request menu.
                .secondaryClick { openRequestMenu.value() },
    )
    // With no files, no row is added, so its spacing takes no room.
    if (entry.files.isNotEmpty()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            entry.files.forEach { file ->
                Label(text = file, style = Mac.type.caption, color = ChatBubbles.label)
            }
        }
    }
    // The menu only gets text while it is open.
    CopyMenu(entry.request.takeIf { requestMenu.value }, onCopy) { requestMenu.value = false }
}

// MARK: - Reply (bubble + structured card)

/**
 * The content of a reply bubble: the reply card (showing [shown]'s text and formulas in place
 * of the entry's own when there is one) and the copy menu for the reply.
 */
@Composable
private fun ReplyBubbleContent(
    shown: ShownReply?,
    entry: NoteChatEntry,
    onUndo: (() -> Unit)?,
    onSuggest: (String) -> Unit,
    onUndoAction: (Int, Int) -> Unit,
    onCite: (FoundSource) -> Unit,
    waiting: Boolean,
    shape: RoundedCornerShape,
    plain: Boolean,
    onChoose: (Int, Int, Int) -> Unit,
    markdown: Boolean,
    header: (@Composable () -> Unit)?,
    reply: String?,
    onCopy: (String) -> Unit,
    replyMenu: MutableState<Boolean>,
) {
    ReplyCard(
        shown?.let { entry.copy(reply = it.text) } ?: entry,
        onUndo,
        onSuggest,
        onUndoAction,
        onCite,
        waiting,
        shape,
        plain,
        onChoose,
        markdown,
        header,
        shown?.formulas ?: emptyList(),
    )
    // A null reply gives the menu no text even while it is open. Dismissing clears the flag.
    CopyMenu(reply?.takeIf { replyMenu.value }, onCopy) { replyMenu.value = false }
}

/**
 * A reply body: a placeholder while the reply is generating, otherwise the reply text, as
 * markdown or as a plain label. A blank reply shows nothing.
 */
@Composable
private fun ReplyBody(
    entry: NoteChatEntry,
    c: MacPalette,
    markdown: Boolean,
) {
    // The pending check comes first, so a generating entry shows the placeholder even if it
    // already holds reply text.
    when {
        entry.pending -> {
            Label(NoteStrings.GENERATING, Mac.type.body, c.secondaryLabel)
        }

        // A null or blank reply falls through to the empty branch, and this check also lets the
        // branches use the reply as a non-null String.
        !entry.reply.isNullOrBlank() -> {
            if (markdown) {
                // Both branches use the same test tag, so tests find the reply text in either
                // mode.
                PlainMarkdownView(entry.reply, null, null, Modifier.testTag("note-reply-text"))
            } else {
                Label(
                    text = entry.reply,
                    style = Mac.type.body.copy(lineHeight = 19.sp),
                    color = c.label,
                    modifier = Modifier.testTag("note-reply-text"),
                )
            }
        }

        else -> {}
    }
}

/** Shows the reply card's [text] slot. */
@Composable
private fun ReplyContent(text: @Composable () -> Unit) {
    text()
}

/** Option [choice] of answer block [index] on [entry] was picked. */
private fun ReplyChoice(
    onChoose: (Int, Int, Int) -> Unit,
    entry: NoteChatEntry,
    index: Int,
    choice: Int,
) {
    onChoose(entry.id, index, choice)
}

// This file shows part of the notes assistant panel: the body of the reply card for one chat entry.
// It lays out the text, formulas, suggestions, citations, actions, problems, error and undo controls.
// Members used here and declared in other parts:
//   fun ChatSuggestion(text: String, background: Color, element: ElementId, modifier: Modifier?, onClick: () -> Unit)
//   fun Choices(action: NoteAction, onChoose: (Int) -> Unit)
//   fun Citation(citation: NoteCitation, onCite: (FoundSource) -> Unit, grouped: Boolean)
//   fun ReplyBody(entry: NoteChatEntry, c: MacPalette, markdown: Boolean)
//   fun ReplyChoice(onChoose: (Int, Int, Int) -> Unit, entry: NoteChatEntry, index: Int, choice: Int)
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
    onChoose: (Int, Int, Int) -> Unit,
    onUndoAction: (Int, Int) -> Unit,
) {
    header?.let { it() }
    val reply: @Composable () -> Unit = { ReplyBody(entry, c, markdown) }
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
        if (action.choices.isNotEmpty()) Choices(action) { ReplyChoice(onChoose, entry, i, it) }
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

@Composable
private fun chatComposerContent(
    input: String,
    attached: List<PendingFile>,
    canAttach: Boolean,
    canSend: Boolean,
    busy: Boolean,
    placeholder: String,
    chat: ChatInput,
    sendElement: ElementId,
    stopElement: ElementId,
    modifier: Modifier,
    large: Boolean,
) {
    WritableChatComposer(input, attached, canAttach, canSend, busy, placeholder, chat, sendElement, stopElement, modifier, large)
}

/** Confirmation sheet for clearing the assistant chat, for the current note or everything. */
@Composable
private fun ClearChatTrackedSheet(
    assistant: NoteAssistant,
    state: NoteAssistUiState,
) {
    TrackedSheet(ElementId.CLEAR_NOTE_CHAT) {
        Sheet(
            title = NoteStrings.CLEAR_CHAT_TITLE,
            onDismiss = assistant::cancelClear,
            modifier = Modifier.testTag("note-clear-chat-sheet"),
        ) {
            Heading(NoteStrings.CLEAR_CHAT_TITLE, style = Mac.type.headline)
            // Any scope other than EVERYTHING gets the per-note wording, so a new scope value
            // would silently fall into the note case.
            Label(
                if (state.scope == AssistScope.EVERYTHING) NoteStrings.CLEAR_CHAT_EVERYTHING
                else NoteStrings.CLEAR_CHAT_NOTE,
                style = Mac.type.body,
                color = Mac.colors.secondaryLabel,
            )
            // spacedBy with Alignment.End packs both buttons to the trailing edge, 8dp apart,
            // keeping Cancel before the confirm button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Cancel calls cancelClear, the same handler used when the sheet is dismissed.
                PushButton(NoteStrings.DELETE_BLOCK_CANCEL, onClick = assistant::cancelClear, element = ElementId.CANCEL)
                // The confirm button shares the sheet's ElementId, so its events carry the same id
                // as the sheet.
                PushButton(NoteStrings.CLEAR_CHAT_CONFIRM, onClick = assistant::clear, prominent = true, destructive = true, element = ElementId.CLEAR_NOTE_CHAT)
            }
        }
    }
}

// Sheet that offers to fill the note from the transcript: a heading, the
// detail text and a "later" / "confirm" button row.
@Composable
fun FillNoteSheet(state: NoteAssistUiState, assistant: NoteAssistant) {
    // The sheet renders nothing unless a fill is on offer, and it also stays hidden while clearing
    // is in progress.
    if (!state.offeringFill || state.clearing) return
    TrackedSheet(ElementId.FILL_NOTE_FROM_TRANSCRIPT) {
        // The dismiss handler is a bound method reference wrapped in remember keyed on assistant,
        // so the same object is reused across recompositions and only replaced when assistant
        // changes.
        Sheet(
            NoteStrings.FILL_FROM_TRANSCRIPT_TITLE,
            remember(assistant) { assistant::declineFill },
            modifier = Modifier.testTag("note-fill-sheet"),
        ) {
            Heading(NoteStrings.FILL_FROM_TRANSCRIPT_TITLE, Mac.type.headline)
            Label(
                NoteStrings.FILL_FROM_TRANSCRIPT_DETAIL,
                Mac.type.body,
                Mac.colors.secondaryLabel,
            )
            // spacedBy with Alignment.End keeps an 8dp gap between the buttons and packs them
            // against the trailing edge.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // "Later" calls the same declineFill handler as closing the sheet.
                PushButton(
                    NoteStrings.FILL_FROM_TRANSCRIPT_LATER,
                    remember(assistant) { assistant::declineFill },
                    element = ElementId.DISMISS,
                )
                // Confirm is the default button.
                PushButton(
                    NoteStrings.FILL_FROM_TRANSCRIPT_CONFIRM,
                    remember(assistant) { assistant::fillFromTranscript },
                    prominent = true,
                    element = ElementId.FILL_NOTE_FROM_TRANSCRIPT,
                )
            }
        }
    }
}

// ---------- Chat card — the reply ----------

/** Copy action menu with a single copy row; open only while [text] is non-null. */
@Composable
private fun CopyMenu(text: String?, onCopy: (String) -> Unit, onDismiss: () -> Unit) {
    // The menu is open exactly while text is non-null, and the copy row reads text again when
    // tapped, so a cleared value copies nothing.
    ActionMenu(
        open = text != null,
        items = listOf(MenuItem(NoteStrings.COPY, element = ElementId.COPY_CHAT_MESSAGE,
            glyph = Glyph.COPY) { text?.let(onCopy) }),
        onDismiss = onDismiss,
    )
}

@Composable
private fun ReplyCard(
    entry: NoteChatEntry,
    onUndo: (() -> Unit)?,
    onSuggest: (String) -> Unit,
    onUndoAction: (Int, Int) -> Unit,
    onCite: (FoundSource) -> Unit,
    waiting: Boolean,
    shape: RoundedCornerShape,
    plain: Boolean,
    onChoose: (Int, Int, Int) -> Unit,
    markdown: Boolean,
    header: (@Composable () -> Unit)?,
    formulas: List<String> = emptyList(),
) {
    val c = Mac.colors
    // The body is a ColumnScope lambda so the same content can fill either the bare column or the
    // reply bubble.
    val body: @Composable ColumnScope.() -> Unit = {
        replyCardContent(
            header, formulas, entry, waiting, plain, c, onUndo, markdown, onSuggest, onCite, onChoose,
            onUndoAction,
        )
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
