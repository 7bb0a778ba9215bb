package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingReader
import java.util.concurrent.CancellationException

/**
 * Uses a single model call to decide which option a spoken trigger or request is meant for.
 *
 * If the model cannot be reached or the call fails, this returns null.
 */
class AutoRouter(
    private val meetings: MeetingReader,
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val format: TimeFormat,
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
) {
    private val calls = LlmCall(egress, clock, guard, audit)

    /**
     * Returns the id of the option the trigger opens, or null when it opens none — or when there
     * is no trigger to classify yet.
     */
    suspend fun route(
        meetingId: MeetingId,
        sentence: String,
        options: List<RouteOption>,
        target: ModelTarget,
    ): Long? {
        // An empty option list or a blank sentence returns null before any model call, so nothing
        // is sent or logged.
        if (options.isEmpty() || sentence.isBlank()) return null
        val request = RoutePrompt.request(target.model, sentence, options)
        return call(meetingId, request, "agent-route", target)?.let { RoutePrompt.parse(it, options) }
    }

    /**
     * Works out the route for a spoken request, or null when the model could not be reached
     * or its answer could not be parsed.
     */
    suspend fun request(
        meetingId: MeetingId,
        text: String,
        agents: List<RouteOption>,
        target: ModelTarget,
        files: List<String> = emptyList(),
    ): RequestRoute? {
        // Unlike route, an empty agent list still makes the call; only blank text short-circuits.
        if (text.isBlank()) return null
        val request = RequestPrompt.request(target.model, text, agents, files)
        return call(meetingId, request, "request-route", target)
            ?.let { RequestPrompt.parse(it, agents) }
    }

    private suspend fun call(
        meetingId: MeetingId,
        request: LlmRequest,
        skillId: String,
        target: ModelTarget,
    ): String? {
        // An unaccepted connection, an unregistered provider kind or an unknown meeting each yield
        // null before anything leaves the device.
        if (!target.connection.accepted) return null
        val provider = providers[target.connection.kind] ?: return null
        val meeting = meetings.meeting(meetingId) ?: return null
        // Stays null if the stream ends without a Completed event; a later Completed overwrites an
        // earlier one.
        var content: String? = null
        try {
            val tag =
                EgressTag(
                    meetingId = meeting.id,
                    title = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format),
                    skillId = skillId,
                )
            calls.stream(provider, target, request, tag) { event ->
                if (event is LlmEvent.Completed) content = event.content
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, rather than being reported as
            // a null route.
            throw cause
        } catch (_: Exception) {
            // Any other failure discards content already captured, so callers only see null.
            content = null
        }
        return content
    }
}
