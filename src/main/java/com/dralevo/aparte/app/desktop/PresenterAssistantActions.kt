package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AssistantActions
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.Citation

/**
 * [AssistantActions] lowered onto the desktop [AssistantPresenter]. Commands
 * not overridden here keep the interface's defaults.
 */
class PresenterAssistantActions(
    private val presenter: AssistantPresenter,
    // Opens the settings window.
    private val onSettings: () -> Unit,
) : AssistantActions {
    /**
     * The second argument is always false here.
     */
    override fun submit(text: String): Boolean = presenter.submit(text, false)
    override fun run(skillId: String) { presenter.run(skillId) }
    override fun selectModel(index: Int) = presenter.selectModel(index)
    override fun openLink(url: String) = presenter.openLink(url)
    /**
     * Null text or anchor is forwarded unchanged, and the presenter's result is returned as is.
     */
    override fun insight(text: String?, anchorMs: Long?): Boolean = presenter.insight(text, anchorMs)
    override fun sendToAgent(agentId: Long, text: String, anchorMs: Long?): Boolean =
        presenter.sendToAgent(agentId, text, anchorMs)
    /**
     * Settings go through the injected callback, not the presenter.
     */
    override fun openSettings() = onSettings()
    // Citations are not expanded from this surface.
    override fun cite(citation: Citation) {}
    override fun copyTranscript() = presenter.copyTranscript()
    override fun copyText(text: String) = presenter.copyText(text)
}
