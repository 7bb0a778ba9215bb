/*
 * Forwards a link string to the assistant presenter's openLink, as a function value with one
 * argument.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AssistantPresenter

internal class AssistantOpenLink(private val assistant: AssistantPresenter) : Function1<String, Unit> {
    override fun invoke(link: String) = assistant.openLink(link)
}
