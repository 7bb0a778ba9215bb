/*
 * Forwards text to the assistant presenter's copyText, as a function value with one argument.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AssistantPresenter

internal class AssistantCopyText(private val assistant: AssistantPresenter) : Function1<String, Unit> {
    override fun invoke(text: String) = assistant.copyText(text)
}
