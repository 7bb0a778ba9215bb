package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ui.assistant.AttachStatus
import com.dralevo.aparte.ui.assistant.PendingFile

/**
 * Immutable snapshot of the assist panel. The derived flags below are recomputed from the fields
 * on every read, so they always agree with them.
 */
data class AssistUiState(
    val open: Boolean = false,
    val mode: EditorMode = EditorMode.CODE,
    val entries: List<ChatEntry> = emptyList(),
    val input: String = "",
    val busy: Boolean = false,
    /** Every model available. Empty means nothing is connected. */
    val models: List<ModelOption> = emptyList(),
    /** The model assist is using; sending needs it to be one of [models]' choices. */
    val model: ModelChoice? = null,
    val canUndo: Boolean = false,
    /** Files staged for the next message. */
    val attached: List<PendingFile> = emptyList(),
    /** Whether attachments can be used with the current model. */
    val canAttach: Boolean = false,
) {
    /** Whether any model is available. */
    val connected: Boolean get() = models.isNotEmpty()

    /** True while a staged file is still being read in; sending waits for it. */
    val reading: Boolean get() = attached.any { it.status == AttachStatus.READING }

    /**
     * Sending needs a connected model, no request in flight, no file still reading, text or a
     * useful attachment, and a selected model matching some option's choice.
     */
    val canSend: Boolean
        get() = connected && !busy && !reading &&
                (input.isNotBlank() || attached.any { it.useful }) &&
                models.any { it.choice == model }
}
