package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.RequestRoute
import com.dralevo.aparte.ai.skills.RouteOption
import com.dralevo.aparte.core.model.MeetingId

/**
 * One run of the router.
 *
 * The presenter's routing counter is decremented once on every exit, whether the answer
 * arrives or the call fails. The route is only dispatched while the same meeting is still
 * shown; without an answer the request falls back to a plain question.
 */
internal class AssistantRouteJob(
    private val router: AutoRouter,
    private val meetingId: MeetingId,
    private val trimmed: String,
    private val options: List<RouteOption>,
    private val target: ModelTarget,
    private val files: List<ChatFile>,
    private val presenter: AssistantPresenter,
    private val anchorAt: Long,
) {
    suspend fun run() {
        val route =
            try {
                // The router may return null. Below, that becomes a plain question.
                router.request(meetingId, trimmed, options, target, files.map { it.name })
            } finally {
                // In a finally block, the counter is balanced and published on success, on failure
                // and on cancellation. A thrown error still propagates after this, so nothing is
                // dispatched.
                presenter.routing--
                presenter.publish()
            }
        // Another meeting may have been opened while the router ran, so its answer is dropped
        // rather than applied there.
        if (presenter._state.value.meetingId != meetingId) return
        presenter.dispatch(route ?: RequestRoute.Ask(false), trimmed, anchorAt, files)
    }
}
