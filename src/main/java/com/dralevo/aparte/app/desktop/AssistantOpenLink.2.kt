package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AssistantPresenter

/** Forwards opening a link to the assistant presenter. */
internal class AssistantOpenLink(private val presenter: AssistantPresenter) : (String) -> Unit {
    /**
     * Lets link opening be passed as a plain (String) -> Unit callback.
     */
    override fun invoke(link: String) {
        presenter.openLink(link)
    }
}
