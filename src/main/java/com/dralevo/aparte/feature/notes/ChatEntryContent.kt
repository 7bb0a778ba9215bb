package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralevo.aparte.ui.designsystem.copyText

internal class ChatEntryContent(
    private val chat: GeneralChat,
    private val entry: NoteChatEntry,
    private val onCopy: ((String) -> Unit)?,
    private val onCite: (FoundSource) -> Unit,
    private val state: GeneralChatUiState,
    private val onOpenNote: (Long) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Kept per chat so these bound references stay the same instance across recompositions. A
        // different chat produces new references.
        val onSuggest = remember(chat) { chat::suggest }
        val onUndoAction = remember(chat) { chat::undoAction }
        val onChoose = remember(chat) { chat::choose }
        val badge = GeneralChatStrings.badge(entry.model)
        // Steps appear only for report entries. The footer also waits until the report entry is no
        // longer pending.
        ChatEntryCard(
            entry = entry,
            onCite = onCite,
            onSuggest = onSuggest,
            onUndoAction = onUndoAction,
            showNav = false,
            modelBadge = badge,
            onChoose = onChoose,
            anchorClarifyToReply = true,
            steps = {
                if (entry.report) Steps(entry = entry)
            },
            footer = {
                if (entry.report && !entry.pending) Footer(entry, state, chat, onCopy, onOpenNote)
            },
            // Fall back to copying to the clipboard when no onCopy is given.
            onCopy = onCopy ?: remember { ::copyText },
            independentPosition = true,
        )
    }
}
