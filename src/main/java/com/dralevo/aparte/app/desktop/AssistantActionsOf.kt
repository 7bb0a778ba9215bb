/*
 * Builds an AssistantActions object in which every member hands its arguments unchanged to the
 * presenter, except openSettings and cite, which call the shell's callbacks. The adapter keeps no
 * state of its own. Results such as the Boolean from sendToAgent, insight and dropFiles come
 * straight back from the presenter.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AssistantActions
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.Citation

/** Adapts the presenter and the shell callbacks to [AssistantActions]. */
fun assistantActions(
    presenter: AssistantPresenter,
    openSettings: () -> Unit,
    cite: (Citation) -> Unit,
): AssistantActions = object : AssistantActions {
    // The block body returns Unit, so any value presenter.run yields is dropped, unlike the
    // expression-bodied members below.
    override fun run(skillId: String) { presenter.run(skillId) }

    override fun submit(text: String) = presenter.submit(text)

    override fun regenerate(cardId: Long) = presenter.regenerate(cardId)

    override fun delete(cardId: Long) = presenter.delete(cardId)

    override fun copy(cardId: Long) = presenter.copy(cardId)

    override fun copyTranscript() = presenter.copyTranscript()
    override fun copyText(text: String) = presenter.copyText(text)
    override fun openLink(url: String) = presenter.openLink(url)
    override fun exportTranscript() = presenter.exportTranscript()

    override fun selectModel(index: Int) = presenter.selectModel(index)

    override fun sendToAgent(
        agentId: Long,
        text: String,
        anchorMs: Long?,
    ): Boolean = presenter.sendToAgent(agentId, text, anchorMs)

    override fun insight(
        text: String?,
        anchorMs: Long?,
    ): Boolean = presenter.insight(text, anchorMs)

    override fun attach() = presenter.attach()

    override fun dropFiles(paths: List<String>): Boolean = presenter.dropFiles(paths)

    override fun removeFile(key: Int) = presenter.removeFile(key)

    override fun toggleImage(key: Int) = presenter.toggleImage(key)

    // openSettings.invoke() calls the function parameter captured from assistantActions, not this
    // overriding member.
    override fun openSettings() = openSettings.invoke()

    override fun cite(citation: Citation) = cite.invoke(citation)
}
