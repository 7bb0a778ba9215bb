package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore

import java.util.concurrent.CancellationException

/**
 * Names a meeting from its context: asks the model for a title, egress-guarded and audited, and
 * sets it only if the meeting is still unnamed. Every failure path returns null and leaves the
 * meeting as it was — naming is best-effort, never an error surface.
 */
class ContextNaming(
    private val meetings: MeetingRepository,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val format: TimeFormat,
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
) {
    private val calls = LlmCall(egress, clock, guard, audit)

    suspend fun run(meetingId: MeetingId): String? {
        val meeting = meetings.meeting(meetingId) ?: return null
        // An existing title is never replaced, and the model is not called for it.
        if (meeting.title != null) return null
        val context = meeting.context ?: return null
        val target = target() ?: return null
        val provider = providers[target.connection.kind] ?: return null
        // A connection that is not accepted returns before any prompt is built, so nothing is
        // sent.
        if (!target.connection.accepted) return null

        // Cancellation propagates; any other failure just leaves the meeting unnamed.
        val raw = try {
            ask(meeting, context, target, provider)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        val title = MeetingTime.chosen(raw, MeetingTime.defaultTitle(meeting.startedAtEpochMs, format))
            ?: return null
        // The title check near the top ran before the model call, so the write goes through
        // nameIfUnnamed; if it returns false, nothing is returned and no title_set audit entry is
        // written.
        return title.takeIf { meetings.nameIfUnnamed(meetingId, title) }
            ?.also { AiActions.record(audit, "title_set", it, mapOf("title" to it), "meeting:${meetingId.value}") }
    }

    /** Drives the stream; only the final completion text matters here. */
    private suspend fun ask(
        meeting: Meeting,
        context: String,
        target: ModelTarget,
        provider: LlmProvider,
    ): String? {
        val request = NamingPrompt.request(target.model, context)
        // Only the last Completed event sets this; deltas, refusals and failures leave it null, so
        // the run returns null.
        var text: String? = null
        // chars counts only the meeting context, not the whole prompt in the request.
        val tag = EgressTag(
            meetingId = meeting.id,
            title = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format),
            skillId = "meeting-title",
            contextChars = context.length.toLong(),
        )
        calls.stream(provider, target, request, tag) { event ->
            when (event) {
                is LlmEvent.Completed -> text = event.content
                is LlmEvent.TextDelta, is LlmEvent.Refused, is LlmEvent.Failed -> Unit
            }
        }
        return text?.let(NamingPrompt::parse)
    }

    /** Resolves the model target from the connections and the default-model setting. */
    private suspend fun target(): ModelTarget? {
        // The list is read once so options and resolve see the same connections.
        val connections = connections.connections()
        val options = ModelSettings.options(connections)
        return ModelSettings.resolve(connections, options, ModelChoice.parse(settings.get("model.default")))?.target
    }
}
