/*
 * Draws the general chat: a sidebar row, the pane with its message list, composer and model row,
 * an intro shown while the chat is empty, and the parts under each entry. Every view reads a
 * GeneralChatUiState and sends user actions, such as drops, suggestions, saves, clears, memory
 * toggles and choices, as calls on the shared GeneralChat. Its own Compose state stays small: a
 * drag-hover flag for the pane and, for each entry, whether its sent lines are open. Entries flow
 * from state.entries through Steps and ChatEntry, and ChatEntry adds the Footer only under a
 * finished report.
 */
package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.copyText
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.tracked
import com.dralevo.aparte.ui.designsystem.PushButton
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import androidx.compose.foundation.layout.FlowRow
import com.dralevo.aparte.ui.designsystem.MacPalette
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.pressable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.stateDescription

/**
 * Sidebar row for the general chat: a purple sparkle, the title and, while unselected, the
 * question count; the whole row calls onClick.
 */
@Composable
fun GeneralChatRow(
    selected: Boolean,
    questions: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ListRow(selected = selected, onClick = onClick, modifier = modifier) {
        GlyphIcon(
            glyph = Glyph.SPARKLES,
            tint = ListRowDefaults.tint(Mac.colors.purple),
            size = 16.dp,
        )
        Spacer(Modifier.width(8.dp))
        // The weight(1f) lets the title take the spare width, so the question count sits at the
        // trailing edge and the title is cut to one line first.
        Label(
            text = GeneralChatStrings.TITLE,
            style = Mac.type.body.copy(fontWeight = FontWeight.Medium),
            color = ListRowDefaults.label,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The open chat shows its questions itself, so the count only shows while it is not selected.
        if (!selected && questions > 0) {
            Label(
                text = GeneralChatStrings.questions(questions),
                style = Mac.type.caption,
                color = ListRowDefaults.secondaryLabel,
                maxLines = 1,
            )
        }
    }
}

/**
 * The general chat pane: the entry list with a drag-and-drop outline over it, then the composer
 * and model row, which show only while a provider is connected.
 */
@Composable
fun GeneralChatPane(
    state: GeneralChatUiState,
    chat: GeneralChat,
    onCite: (FoundSource) -> Unit,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
    onCopy: ((String) -> Unit)? = null,
    onOpenNote: ((Long) -> Unit)? = {},
) {
    // True while a drag hovers over the pane; it only draws the purple border around the list and
    // resets when onHover reports false.
    var hovering by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.dropTarget(
            onHover = { hovering = it },
            filesOnly = false,
            onMove = null,
            onDrop = { transfer, _ -> chat.drop(transfer) },
        ),
    ) {
        // The weight(1f) gives the list all height left after the composer and model row, so those
        // stay pinned at the bottom.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (hovering) Modifier.border(2.dp, Mac.colors.purple) else Modifier),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The intro item is always in the list under a fixed key, but it draws nothing
                // once any entry exists.
                item(key = "intro") {
                    if (state.entries.isEmpty()) {
                        Intro(state, chat, onProviders)
                    }
                }
                // Keys come from entry ids, so ids must be unique within state.entries, since
                // LazyColumn rejects duplicate keys; the "entry-" prefix keeps them apart from the
                // "intro" key.
                items(state.entries, key = { "entry-${it.id}" }) { entry ->
                    Steps(entry)
                    ChatEntry(
                        entry = entry,
                        chat = chat,
                        state = state,
                        onCopy = onCopy,
                        onCite = onCite,
                        onOpenNote = onOpenNote ?: {},
                    )
                }
            }
        }
        // Taken before the early return because only the memory label below uses it.
        val c = Mac.colors
        // Without a provider the pane ends after the list; the intro then shows the provider
        // prompt instead of the composer.
        if (!state.connected) return@Column
        ChatComposer(
            input = state.input,
            attached = state.attached,
            canAttach = state.canAttach,
            canSend = state.canSend,
            busy = state.busy,
            placeholder = GeneralChatStrings.PLACEHOLDER,
            chat = chat,
            sendElement = ElementId.SEND_GENERAL_CHAT_REQUEST,
            stopElement = ElementId.STOP_GENERAL_CHAT_REQUEST,
        )
        ChatModelRow(state.models, state.model, chat::choose, ElementId.CHOOSE_GENERAL_CHAT_MODEL) {
            // chat::toggleMemory is wrapped with its element id once here, and the switch calls
            // that wrapper so its checked argument is ignored and the chat flips the value itself.
            val toggleMemory = tracked(ElementId.TOGGLE_CHAT_MEMORY, chat::toggleMemory)
            // Both the switch and its caption appear only when the state asks for the memory
            // option; otherwise the model row gets no extra content.
            if (state.memoryShown) {
                Switch(
                    checked = state.memory,
                    onCheckedChange = { toggleMemory() },
                    label = GeneralChatStrings.MEMORY,
                    modifier = Modifier.testTag("general-chat-memory"),
                )
                Label(
                    text = GeneralChatStrings.MEMORY,
                    style = Mac.type.caption,
                    color = c.secondaryLabel,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
            }
        }
    }
}

// The new-chat button: a push button in a box that clears the chat when pressed.
@Composable
fun GeneralChatNewButton(
    state: GeneralChatUiState,
    chat: GeneralChat,
) {
    // The test tag goes on the wrapping box because PushButton is given no modifier here.
    Box(Modifier.testTag("general-chat-new")) {
        PushButton(
            text = GeneralChatStrings.NEW,
            onClick = chat::clear,
            enabled = state.canClear,
            element = ElementId.NEW_GENERAL_CHAT,
            glyph = Glyph.NOTE_ADD,
        )
    }
}

// Intro section of the general chat pane: the sparkle mark, the title, the description
// and either the provider prompt or the grouped suggestion chips and footer.
@Composable
private fun Intro(state: GeneralChatUiState, chat: GeneralChat, onProviders: () -> Unit) {
    // The pane shows this only while the chat has no entries.
    val c = Mac.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 32.dp)
            .testTag("general-chat-intro"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.purple.copy(alpha = .12f)),
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.SPARKLES, tint = c.purple, size = 22.dp) }

        Label(
            GeneralChatStrings.INTRO_TITLE,
            Mac.type.title3.copy(
                fontSize = 22.sp, textAlign = TextAlign.Center, lineHeight = 28.sp
            ),
            c.label,
            Modifier.semantics { heading() },
        )
        // The same slot holds either the chat description or the missing-provider text, chosen by
        // state.connected.
        Label(
            if (state.connected) GeneralChatStrings.INTRO else NoteStrings.NO_PROVIDER,
            Mac.type.body.copy(textAlign = TextAlign.Center, lineHeight = 18.sp),
            c.secondaryLabel,
            Modifier.widthIn(max = 500.dp),
        )

        // Without a provider the only action offered is the button that opens the provider
        // settings; the suggestions need a connection.
        if (!state.connected) {
            Box(Modifier.padding(top = 8.dp).testTag("note-no-provider")) {
                PushButton(
                    NoteStrings.GO_TO_PROVIDERS,
                    onProviders,
                    element = ElementId.GO_TO_PROVIDERS,
                )
            }
        } else {
            // Suggestion grid: groups laid out two per row.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Groups are taken two at a time, so five groups give rows of 2, 2 and 1; a lone
                // group in the last row fills the whole width because its weight(1f) is the only
                // one.
                GeneralChatStrings.GROUPS.chunked(2).forEach { pair ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each group destructures into a title and its list of suggestion texts.
                        pair.forEach { (title, items) ->
                            // Spoken as one group: the header plus its suggestions.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .accessibilityGroup(title),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Label(
                                    title,
                                    Mac.type.subheadline,
                                    c.secondaryLabel,
                                    Modifier.padding(start = 2.dp),
                                    maxLines = 1,
                                )
                                // Each suggestion sends its own text to chat.suggest, so the text
                                // shown is the text submitted.
                                items.forEach { s ->
                                    ChatSuggestion(s, fill(), ElementId.GENERAL_CHAT_SUGGESTION) { chat.suggest(s) }
                                }
                            }
                        }
                    }
                }
            }
            Label(
                GeneralChatStrings.FOOT,
                Mac.type.caption.copy(
                    fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 15.sp
                ),
                c.secondaryLabel,
                Modifier
                    .widthIn(max = 520.dp)
                    .padding(top = 12.dp),
            )
        }
    }
}

/**
 * The status line above an entry: step chips, a toggle for what was sent, and the list of sent
 * lines while that toggle is open.
 */
@Composable
private fun Steps(entry: NoteChatEntry) {
    // An entry with no steps and nothing sent draws nothing, not even an empty row.
    if (entry.steps.isEmpty() && entry.sent.isEmpty()) return
    val c = Mac.colors
    // The sent lines stay hidden until shown; the toggle resets for each entry.
    val open = remember(entry.id) { mutableStateOf(false) }
    // Opening goes through this wrapped action, while closing in onSentClick writes the state
    // directly, so only the opening press is tied to the SHOW_CHAT_SENT_DATA element.
    val show = tracked(ElementId.SHOW_CHAT_SENT_DATA) { open.value = true }

    Column(
        Modifier.fillMaxWidth().testTag("general-chat-steps"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            StepChips(entry, open, show, c)
        }
        // The sent list sits below the chips and appears only after the toggle has opened it.
        if (open.value) {
            val shape = RoundedCornerShape(8.dp)
            Column(
                Modifier.fillMaxWidth().testTag("general-chat-sent-list")
                    .clip(shape).background(c.textBackground)
                    .border(Mac.contrast.hairline, Mac.contrast.border(c.separator), shape)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each sent line gets its own caption with a leading dot; lines are shown in the
                // order they are stored.
                entry.sent.forEach {
                    Label("· $it", style = Mac.type.caption.copy(fontSize = 11.sp, lineHeight = 15.sp), color = c.secondaryLabel)
                }
            }
        }
    }
}

// The footer row under a chat answer: copy, save or open-note buttons and the send count.
@Composable
internal fun Footer(
    entry: NoteChatEntry,
    state: GeneralChatUiState,
    chat: GeneralChat,
    onCopy: ((String) -> Unit)?,
    onOpenNote: (Long) -> Unit,
) {
    // Footer colours come from the palette, as elsewhere in this pane.
    val c = Mac.colors
    // A blank reply offers nothing to copy or save.
    val reply = entry.reply?.takeIf { it.isNotBlank() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copy needs both a non-blank reply and a caller-supplied onCopy; the clipboard fallback
        // in ChatEntry goes only to the card, so without onCopy no copy button appears here.
        if (reply != null && onCopy != null) {
            FooterButton(
                Glyph.COPY,
                GeneralChatStrings.COPY,
                "general-chat-copy",
                tracked(ElementId.COPY_CHAT_ANSWER, remember(onCopy, reply) { { onCopy(reply) } }),
            )
        }
        // Read into a local val so it can be smart-cast to a non-null note id in the open-note
        // branch.
        val saved = entry.savedNote
        // Saving needs a non-blank reply and state.canSave; once the entry has a saved note, the
        // same slot opens that note instead of saving again.
        if (reply != null && state.canSave) {
            if (saved == null) {
                FooterButton(
                    Glyph.NOTE_ADD,
                    GeneralChatStrings.SAVE,
                    "general-chat-save",
                    tracked(ElementId.SAVE_CHAT_ANSWER_AS_NOTE, remember(chat, entry) { { chat.save(entry.id) } }),
                )
            } else {
                FooterButton(
                    Glyph.NOTE,
                    GeneralChatStrings.OPEN_NOTE,
                    "general-chat-open-note",
                    tracked(ElementId.OPEN_CHAT_NOTE, remember(onOpenNote, saved) { { onOpenNote(saved) } }),
                )
            }
        }
        // Pushes the send count to the trailing edge, whichever buttons came before it.
        Spacer(Modifier.weight(1f))
        // With zero sends the count is left out rather than shown as zero.
        if (entry.sends > 0) {
            Label(
                GeneralChatStrings.sends(entry.sends),
                style = Mac.type.caption.copy(fontSize = 11.sp),
                color = c.secondaryLabel,
                maxLines = 1,
            )
        }
    }
}

/**
 * A small text button for the footer: a glyph and caption that act on a press within a rounded
 * shape.
 */
@Composable
private fun FooterButton(glyph: Glyph, label: String, tag: String, onClick: () -> Unit) {
    val c = Mac.colors
    // One shape serves both the clip and the press area, so both follow the same rounded corners.
    val shape = RoundedCornerShape(Radius.row)
    // `mergeDescendants` exposes the glyph + caption as one labelled button.
    Row(
        modifier = Modifier.testTag(tag)
            .clip(shape)
            .pressable(shape, onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = label
            }
            .padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(glyph, c.secondaryLabel, size = 11.dp)
        Label(label, Mac.type.caption.copy(fontSize = 12.sp), c.secondaryLabel, maxLines = 1)
    }
}

// Step chips of a chat entry, followed by a toggle for the sent content when there is any.
@Composable
private fun FlowRowScope.StepChips(
    entry: NoteChatEntry,
    stepsOpen: MutableState<Boolean>,
    onRevealWorkspace: () -> Unit,
    palette: MacPalette,
) {
    // Each step is a pill-shaped caption, in the order of entry.steps.
    for (step in entry.steps) {
        Label(
            text = step,
            style = Mac.type.caption.copy(fontSize = 11.sp),
            color = palette.secondaryLabel,
            maxLines = 1,
            modifier =
                Modifier
                    .clip(CircleShape)
                    .background(fill2())
                    .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
    // An entry with steps but nothing sent gets chips and no toggle.
    if (entry.sent.isNotEmpty()) {
        val shape = RoundedCornerShape(Radius.row)
        Row(
            modifier =
                Modifier
                    .testTag("general-chat-sent")
                    .clip(shape)
                    .pressable(shape = shape, onClick = remember(stepsOpen, onRevealWorkspace) { { onSentClick(onRevealWorkspace, stepsOpen) } })
                    .semantics {
                        // While the list is open, screen readers hear the sent label as the
                        // toggle's state.
                        stateDescription = if (stepsOpen.value) GeneralChatStrings.SENT else ""
                    }.padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(
                text = GeneralChatStrings.SENT,
                style = Mac.type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                color = palette.accent,
                maxLines = 1,
            )
            // The chevron shows the current state: pointing down while open, right while closed.
            GlyphIcon(
                glyph = if (stepsOpen.value) Glyph.CHEVRON_DOWN else Glyph.CHEVRON_RIGHT,
                tint = palette.accent,
                size = 9.dp,
            )
        }
    }
}

/** The sent toggle: opening it reveals the sent lines through [onRevealWorkspace]; a second press shuts them. */
private fun onSentClick(onRevealWorkspace: () -> Unit, stepsOpen: MutableState<Boolean>) {
    // Trace: closed, a press calls onRevealWorkspace, which sets the state true and shows the
    // list; a second press sets it back to false. The state is never read anywhere else.
    if (stepsOpen.value) stepsOpen.value = false else onRevealWorkspace()
}

/** One entry of the general chat, with the footer under a finished report. */
@Composable
private fun ChatEntry(
    entry: NoteChatEntry,
    chat: GeneralChat,
    state: GeneralChatUiState,
    onCopy: ((String) -> Unit)?,
    onCite: (FoundSource) -> Unit,
    onOpenNote: (Long) -> Unit,
) {
    // These lambdas are remembered by chat, so recompositions with the same chat hand
    // ChatEntryCard the same instances.
    val onSuggest = remember(chat) { { text: String -> chat.suggest(text) } }
    val onUndoAction = remember(chat) { { id: Int, index: Int -> chat.undoAction(id, index) } }
    val onChoose = remember(chat) { { id: Int, index: Int, choice: Int -> chat.choose(id, index, choice) } }
    // The badge text comes only from the model stored on the entry, so older entries keep the
    // model they used.
    val badge = GeneralChatStrings.badge(entry.model)
    // The footer waits until the report entry is no longer pending.
    ChatEntryCard(
        entry = entry,
        onCite = onCite,
        onSuggest = onSuggest,
        onUndoAction = onUndoAction,
        badge = badge,
        onChoose = onChoose,
        footer = {
            if (entry.report && !entry.pending) Footer(entry, state, chat, onCopy, onOpenNote)
        },
        // Fall back to copying to the clipboard when no onCopy is given.
        onCopy = onCopy ?: remember { ::copyText },
    )
}
