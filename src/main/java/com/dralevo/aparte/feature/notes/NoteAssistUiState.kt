package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ui.assistant.AttachStatus
import com.dralevo.aparte.ui.assistant.PendingFile

/**
 * The whole assist panel as a single immutable value: the conversation ([entries]), the staged
 * inputs ([input]/[attached]), and the run flags that gate what's allowed ([busy]/[models]/
 * [model]/[connected]/[canSend]).
 */
data class NoteAssistUiState(
    val pageId: Long? = null,
    val scope: AssistScope = AssistScope.NOTE,
    val entries: List<NoteChatEntry> = emptyList(),
    val input: String = "",
    val busy: Boolean = false,
    val models: List<ModelOption> = emptyList(),
    val model: ModelChoice? = null,
    /** Index of the entry whose edits can be undone; null when there is none. */
    val undoable: Int? = null,
    /** Files staged above the input, with their read status. */
    val attached: List<PendingFile> = emptyList(),
    /** Whether this note can carry attached files at all. */
    val canAttach: Boolean = false,
    /** The reply rendered in the editor as a preview rather than in the panel. */
    val inline: InlineRun? = null,
    /** How many characters of [inline]'s text are currently revealed. */
    val reveal: Int = 0,
    /** "Clear" is pending confirmation. */
    val clearing: Boolean = false,
    /** "Archive" is pending confirmation. */
    val archive: Boolean = false,
    /** An offer to fill the note is pending. */
    val fillOffer: Boolean = false,
) {
    /**
     * Names only, in the same order as [attached].
     */
    val files: List<String> get() = attached.map { it.name }

    /** The everything scope is ask-only, so prompting is refused there. */
    val readOnly: Boolean get() = scope == AssistScope.EVERYTHING

    val reading: Boolean get() = attached.any { it.status == AttachStatus.READING }
    /**
     * Connected just means at least one model is listed; an empty list turns off prompting and the
     * fill offer.
     */
    val connected: Boolean get() = models.isNotEmpty()

    /** Clear/Archive need a settled conversation that has entries beyond the opening one. */
    val canClear: Boolean get() = !busy && entries.any { !it.opening }
    /**
     * Prompting also needs the selected model to still be among [models], so a stale choice blocks
     * it even while connected.
     */
    val canPrompt: Boolean get() = !readOnly && connected && !busy && models.any { it.choice == model }
    /** The fill offer is only shown when a model is connected and nothing is running. */
    val offeringFill: Boolean get() = fillOffer && connected && !busy
    /**
     * Files alone are enough to send with a blank input, but sending waits until no attached file
     * is still reading.
     */
    val canSend: Boolean
        get() = canPrompt && !reading && (input.isNotBlank() || attached.isNotEmpty())
}
