/*
 * Turns the assistant presenter's reply handling into a function value that takes a PrepReply and
 * passes it on.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.PrepReply

internal class AssistantReply(private val assistant: AssistantPresenter) : Function1<PrepReply, Unit> {
    override fun invoke(reply: PrepReply) = assistant.reply(reply)
}
