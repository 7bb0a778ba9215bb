package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AssistantPresenter

/** Forwards copying text to the assistant presenter. */
internal class AssistantCopyText(private val presenter: AssistantPresenter) : (String) -> Unit {
    /**
     * Lets text copying be passed as a plain (String) -> Unit callback.
     */
    override fun invoke(text: String) {
        presenter.copyText(text)
    }
}
