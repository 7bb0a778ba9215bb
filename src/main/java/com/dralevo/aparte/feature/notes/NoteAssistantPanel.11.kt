package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.R
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.ui.designsystem.AparteButton
import com.dralevo.aparte.ui.designsystem.AparteCard
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.TextButton
import com.dralevo.aparte.ui.designsystem.Transfer
import com.dralevo.aparte.ui.designsystem.scope
import kotlinx.coroutines.launch

@Composable
fun FillNoteSheet(
    state: NoteAssistUiState,
    assistant: NoteAssistant,
) {
    // The sheet renders nothing unless a fill is on offer, and it also stays hidden while clearing
    // is in progress.
    if (!state.offeringFill || state.clearing) return
    Scrim {
        val scope = rememberCoroutineScope()
        var busy by remember { mutableStateOf(false) }
        AparteCard(onClick = { }) {
            Text(stringResource(R.string.notes_fill_sheet_title), style = MaterialTheme.scope.h5)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.notes_fill_sheet_body),
                style = MaterialTheme.scope.body2,
                color = MaterialTheme.scope.textSub,
            )
            Spacer(Modifier.height(16.dp))
            // Setting busy before launching disables both buttons at once, so a second tap cannot
            // start another fill.
            AparteButton(text = stringResource(R.string.notes_fill_sheet_fill), enabled = !busy, busy = busy, onClick = {
                busy = true
                scope.launch {
                    try {
                        assistant.fillFromChat()
                    } finally {
                        // Resetting busy in finally re-enables the buttons even when fillFromChat
                        // throws or the coroutine is cancelled.
                        busy = false
                    }
                }
            }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            TextButton(text = stringResource(R.string.notes_fill_sheet_keep), enabled = !busy, onClick = { assistant.dismissFill() }, modifier = Modifier.fillMaxWidth())
        }
    }
}

private fun setHovering(hovering: MutableState<Boolean>, it: Boolean) {
    hovering.value = it
}

/**
 * The drop offset is ignored, and the result is whatever drop returns.
 */
private fun dropOnPanel(assistant: NoteAssistant, transfer: Transfer, offset: Offset): Boolean =
    assistant.drop(transfer)

/** Fills the chat list: the intro while there are no entries, then one item per entry. */
private fun LazyListScope.entriesContent(
    state: NoteAssistUiState,
    assistant: NoteAssistant,
    kind: PageKind,
    onProviders: () -> Unit,
    noteState: State<NoteUiState>,
    onCite: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    // The intro item is always present under a fixed key, but it renders nothing once any entry
    // exists.
    item(key = "intro") { if (state.entries.isEmpty()) Intro(state, assistant, kind, onProviders) }
    // The note text is read once per list build and passed unchanged to every entry.
    val noteText = noteState.value.text
    // The "entry-" prefix keeps entry keys from colliding with the "intro" key.
    items(state.entries, key = { "entry-${it.id}" }) { e ->
        NoteChatEntryItem(e, state, onCite, assistant, onCopy, noteText)
    }
}
private fun headingSemantics(s: SemanticsPropertyReceiver) = s.heading()

private fun selectScope(state: NoteAssistUiState, track: (() -> Unit)?, assistant: NoteAssistant, i: Int) {
    // i must be a valid index into AssistScope.entries, otherwise this throws.
    val picked = AssistScope.entries[i]
    // track fires only on a real change, while setScope runs even when the same scope is
    // re-picked.
    if (picked != state.scope && track != null) track()
    assistant.setScope(picked)
}

// Accepts the three values and ignores them.
private fun ignoreValues(first: Int, second: Int, third: Int) {}

private fun shownReply(): (String) -> ShownReply? = { _ -> null }

@Composable
private fun FlowRowScope.entryFileChips(e: NoteChatEntry) {
    e.files.forEach { FileChip(it) }
}
