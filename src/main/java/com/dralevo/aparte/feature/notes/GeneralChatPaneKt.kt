package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.tracked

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

@Composable
fun GeneralChatPane(
    state: GeneralChatUiState,
    chat: GeneralChat,
    onCite: (String) -> Unit,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
    onCopy: (String) -> Unit,
    onOpenNote: (Long) -> Unit = {},
) {
    var hovering by remember { mutableStateOf(false) }
    // The whole pane, including the model row, accepts drops, but only the list area below shows
    // the hover border.
    Column(
        modifier = modifier.dropTarget(
            onHoverChange = { hovering = it },
            onDrop = { transfer, _ -> chat.drop(transfer) },
        ),
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (hovering) Modifier.border(2.dp, Mac.colors.purple) else Modifier),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // This item is always emitted under a fixed key and is simply empty once entries
                // exist, so the intro comes and goes without a separate list item being added or
                // removed.
                item(key = "intro") {
                    if (state.entries.isEmpty()) {
                        Intro(state, chat, onProviders)
                    }
                }
                // Keys must be unique within the LazyColumn, and Compose throws on a duplicate, so
                // two entries must never share an id. The "entry-" prefix keeps these keys apart
                // from the fixed "intro" key.
                items(state.entries, key = { "entry-${it.id}" }) { entry ->
                    Steps(entry)
                    ChatEntry(
                        entry = entry,
                        chat = chat,
                        state = state,
                        onCopy = onCopy,
                        onCite = onCite,
                        onOpenNote = onOpenNote,
                    )
                }
            }
        }
        val c = Mac.colors
        ChatModelRow(state = state, chat = chat) {
            // The toggle goes through tracked so that each flip is reported under
            // TOGGLE_CHAT_MEMORY.
            val toggleMemory = tracked(ElementId.TOGGLE_CHAT_MEMORY, chat::toggleMemory)
            // When memory is not shown, neither the switch nor its label is drawn.
            if (state.memoryShown) {
                Switch(
                    on = state.memory,
                    onChange = { toggleMemory() },
                    accessibilityLabel = GeneralChatStrings.MEMORY,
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

@Composable
fun GeneralChatNewButton(state: GeneralChatUiState, chat: GeneralChat) {
    Row(
        modifier = Modifier
            .clickable(enabled = state.entries.isNotEmpty()) { chat.newChat() }
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag("new-general-chat"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(glyph = Glyph.PLUS, tint = Mac.colors.secondaryLabel, size = 16.dp)
        Spacer(Modifier.width(6.dp))
        Label(
            text = GeneralChatStrings.NEW,
            style = Mac.type.caption,
            color = Mac.colors.secondaryLabel,
            maxLines = 1,
        )
    }
}

@Composable
private fun Intro(state: GeneralChatUiState, chat: GeneralChat, onProviders: () -> Unit) {
    // Without a provider nothing can run, so a setup link that calls onProviders is added under
    // the subtitle.
    val canRun = state.provider != null
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A real heading, so screen readers can jump to the start of the pane.
        Label(
            text = GeneralChatStrings.EMPTY_TITLE,
            style = Mac.type.body.copy(fontWeight = FontWeight.SemiBold),
            color = Mac.colors.label,
            modifier = Modifier.semantics { heading() },
            maxLines = 1,
        )
        Spacer(Modifier.height(6.dp))
        Label(
            text = GeneralChatStrings.EMPTY_SUBTITLE,
            style = Mac.type.caption,
            color = Mac.colors.secondaryLabel,
            maxLines = Int.MAX_VALUE,
        )
        if (!canRun) {
            Spacer(Modifier.height(8.dp))
            Label(
                text = GeneralChatStrings.NOT_READY_PAIR_CLOUD,
                style = Mac.type.caption,
                color = Mac.colors.purple,
                modifier = Modifier
                    .clickable { onProviders() }
                    .testTag("general-chat-set-up"),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun Steps(entry: NoteChatEntry) {
    // Entries with no steps render nothing here, not even the count row.
    if (entry.steps.isEmpty()) return
    // The state is remembered inside a keyed list item, so each entry keeps its own open flag and
    // follows its entry when the list changes. It starts collapsed.
    var open by remember { mutableStateOf(false) }
    val show = { open = true }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(
                text = GeneralChatStrings.steps(entry.steps.size),
                style = Mac.type.caption,
                color = Mac.colors.secondaryLabel,
                // A second click collapses the list again.
                modifier = Modifier.clickable {
                    if (open) {
                        open = false
                    } else {
                        show()
                    }
                },
                maxLines = 1,
            )
        }
        if (open) {
            entry.steps.forEach { step ->
                Label(
                    text = step,
                    style = Mac.type.caption,
                    color = Mac.colors.secondaryLabel,
                    maxLines = Int.MAX_VALUE,
                )
            }
        }
    }
}
