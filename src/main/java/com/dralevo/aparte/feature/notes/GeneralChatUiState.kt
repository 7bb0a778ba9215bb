package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ui.assistant.AttachStatus
import com.dralevo.aparte.ui.assistant.PendingFile

/** What the general chat shows and allows. */
data class GeneralChatUiState(
    val entries: List<NoteChatEntry> = emptyList(),
    val input: String = "",
    val busy: Boolean = false,
    /** Available models; EMPTY = not connected. */
    val models: List<ModelOption> = emptyList(),
    /** Picked model; sending needs one of [models] to offer it. */
    val model: ModelChoice? = null,
    /** Files attached to the next message. */
    val attached: List<PendingFile> = emptyList(),
    val canAttach: Boolean = false,
    val memory: Boolean = false,
    val memoryShown: Boolean = false,
    val canSave: Boolean = false,
) {
    val connected get() = models.isNotEmpty()
    val questions get() = entries.size
    /**
     * A draft or attached files alone allow clearing, even with no entries yet.
     */
    val canClear get() = entries.isNotEmpty() || input.isNotEmpty() || attached.isNotEmpty()
    private val reading get() = attached.any { it.status == AttachStatus.READING }

    /**
     * Sending needs a connection, no reply in progress, no attachment still reading, non-blank
     * text or a useful attachment, and a picked model that some listed option offers.
     */
    val canSend: Boolean
        get() =
            connected &&
                !busy &&
                !reading &&
                (input.isNotBlank() || attached.any { it.useful }) &&
                (models.any { it.choice == model })
}
