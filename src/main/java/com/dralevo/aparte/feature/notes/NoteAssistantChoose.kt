package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.ModelOption

/** Applies a chosen option to an action and keeps its undo under the entry and index. */
internal class NoteAssistantChoose(
    private val change: (NoteAction) -> Unit,
    private val assistant: NoteAssistant,
    private val action: NoteAction,
    private val choice: Int,
    private val option: ModelOption,
    private val entryId: Int,
    private val index: Int,
) {
    /**
     * The undo is keyed by the entry id and index pair, so a later choice on that pair overwrites
     * it.
     */
    suspend fun run() = change(
        assistant.asker.choose(action, choice, option) { undo ->
            assistant.undos[entryId to index] = undo
        },
    )
}
