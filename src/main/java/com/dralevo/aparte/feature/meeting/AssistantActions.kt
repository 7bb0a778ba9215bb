package com.dralevo.aparte.feature.meeting

/**
 * The actions the assistant pane calls on its host; the pane only renders and calls them.
 */
interface AssistantActions {
    /** Runs the skill with this id on the current transcript. */
    fun run(skillId: String)

    /**
     * Submits a free-typed prompt. Returns whether it was accepted. Default no-op keeps fakes simple.
     */
    fun submit(text: String): Boolean = false

    /** Re-runs a card's skill, replacing its output. */
    fun regenerate(cardId: Long) {}

    /** Deletes a card. */
    fun delete(cardId: Long) {}

    /** Copies the card's text output to the clipboard. */
    fun copy(cardId: Long) {}

    /** Copies the whole transcript to the clipboard. */
    fun copyTranscript() {}

    /**
     * Copies a text selection made inside a card, rather than a whole-card copy.
     * Default no-op keeps fakes simple.
     */
    fun copyText(text: String) {}

    /** Opens a link from inside a card. */
    fun openLink(url: String) {}

    /** Exports the transcript. */
    fun exportTranscript() {}

    /** Switches the model; [index] is an entry in the pane's list of available models. */
    fun selectModel(index: Int) {}

    /**
     * Sends [text] to the agent with [agentId], stamping it with [anchorMs] (null when not given).
     * Returns whether it was sent. Default no-op keeps fakes simple.
     */
    fun sendToAgent(agentId: Long, text: String, anchorMs: Long? = null): Boolean = false

    /**
     * Drops [text] as an insight card at [anchorMs]. Returns whether a card was made.
     */
    fun insight(text: String? = null, anchorMs: Long? = null): Boolean = false

    /** Attaches files as assistant context. Default no-op keeps fakes simple. */
    fun attach() {}

    /**
     * Accepts a paste/drop of file [paths]; returns whether the gesture was consumed. Default no-op.
     */
    fun dropFiles(paths: List<String>): Boolean = false

    /** Unstages the attachment chip with [key]. Default no-op keeps fakes simple. */
    fun removeFile(key: Int) {}

    /** Toggles the staged image chip [key]. */
    fun toggleImage(key: Int) {}

    /** Opens the host's settings. */
    fun openSettings()

    /** Opens the source a numbered citation points at. */
    fun cite(citation: Citation)
}
