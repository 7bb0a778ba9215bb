package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.MeetingCommands
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.model.MeetingId

import java.util.concurrent.CancellationException

class AssistantCommandRun(
    private val runner: MeetingCommands,
    private val meetingId: MeetingId,
    private val text: String,
    private val target: ModelTarget,
    private val anchorAt: Long,
    private val files: List<ChatFile>,
    private val presenter: AssistantPresenter,
) {
    suspend fun run() {
        val id = try {
            runner.run(meetingId, text, target = target, anchorAt = anchorAt, files = files)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is neither reported as an error nor turned
            // into a fallback question.
            throw e
        } catch (e: Exception) {
            // Any other failure is reported and then treated like a missing result, so the text is
            // still asked below.
            presenter.analytics.track(AnalyticsEvent.AppError(ErrorArea.CHAT, ErrorKind.UNEXPECTED))
            null
        }
        // No command result: fall back to a plain question if the meeting is still shown
        if (id == null && presenter._state.value.meetingId == meetingId) {
            presenter.ask(text, anchorAt, speaked = false, attachments = files)
        }
    }
}
