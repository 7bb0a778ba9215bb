package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class NoteAssistantItem(
    private val items: List<Any>,
    private val state: NoteAssistUiState,
    private val onCite: (NoteChatEntry) -> Unit,
    private val assistant: NoteAssistant,
    private val onCopy: (String) -> Unit,
    private val noteText: String,
) {
    @Composable
operator fun LazyItemScope.invoke(index: Int) {
        // Every item at this index must be a NoteChatEntry; anything else throws
        // ClassCastException.
        val entry = items[index] as NoteChatEntry
        // True for the last entry while it is still opening and the assistant is idle.
        val waiting = entry.opening && entry == state.entries.last() && !state.busy
        ChatEntryCard(
            entry = entry,
            onCite = onCite,
            onRemove = remember(assistant) { assistant::removeEntry },
            onEdit = remember(assistant) { assistant::editEntry },
            isStreaming = waiting,
            onUndo = remember(assistant, entry) { {
                    assistant.undoUserEntry(entry)
                } }.takeIf { state.undoable == entry.id },
            onApplyAt = remember(assistant) { assistant::applyAt },
            onCopy = onCopy,
            onDig = remember(noteText, assistant) { { question: String ->
                assistant.digInto(noteText, question)
            } },
        )
    }
}
