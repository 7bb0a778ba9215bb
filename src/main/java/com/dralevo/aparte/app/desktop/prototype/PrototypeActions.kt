package com.dralevo.aparte.app.desktop.prototype

import com.dralevo.aparte.feature.meeting.AssistantActions
import com.dralevo.aparte.feature.meeting.Citation

/**
 * Card actions forward to state. openSettings instead runs the settings callback passed in.
 */
internal class PrototypeActions(
    private val state: PrototypeState,
    private val settings: () -> Unit,
) : AssistantActions {
    override fun delete(cardId: Long) = state.deleteCard(cardId)

    override fun openSettings() = settings()
    /**
     * Returns whatever state.submit reports, with no check here.
     */
    override fun submit(text: String): Boolean = state.submit(text)

    // Skills and citations are not wired in the prototype; these do nothing.
    override fun run(skillId: String) {}
    override fun cite(citation: Citation) {}
}
