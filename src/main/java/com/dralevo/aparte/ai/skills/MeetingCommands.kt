/*
 * Runs one command-mode turn over a single meeting: it records a pending assistant chat row,
 * builds a prompt from the trimmed question, the meeting title, the runner's guide and any
 * attached file parts that fit, and streams it once through LlmCall. The reply is parsed for app
 * commands, which run in order through AppCommandRunner. The row is then completed as FAILED with
 * an error, or as DONE with a card built from the reply text, the command results and any unknown
 * commands.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Usage
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.analytics.AiFeature
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.AssistantResult
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewAssistantMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs a command-mode prompt over one meeting. One streamed call, the reply fed back through the
 * App-Command parser, each command run, and the chat row completed with the resulting card.
 */
class MeetingCommands(
    private val assistant: AssistantRepository,
    private val meetings: MeetingRepository,
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val runner: AppCommandRunner,
    private val clock: WallClock,
    private val format: TimeFormat,
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
    private val files: ChatFileKeeper? = null,
    private val analytics: Analytics = NoOpAnalytics,
) {
    /**
     * Built once per instance and shared by every run, with all of its traffic tagged as the
     * meeting chat feature.
     */
    private val calls = LlmCall(egress, clock, guard, audit, analytics, AiFeature.MEETING_CHAT)

    suspend fun run(
        meetingId: MeetingId,
        text: String,
        target: ModelTarget,
        anchorMs: Long,
        attached: List<ChatFile> = emptyList(),
    ): Long? {
        // A blank question such as "   " trims to empty and returns null before any row is
        // written.
        val clean = text.trim().ifEmpty { return null }
        // An unaccepted connection, or an unknown meeting on the next line, also returns null with
        // nothing recorded.
        if (!target.connection.accepted) return null
        val meeting = meetings.meeting(meetingId) ?: return null
        val title = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)

        // From here on a row exists, so each later exit completes it and returns its id instead of
        // null.
        val message = assistant.start(
            NewAssistantMessage(
                meetingId = meetingId,
                anchorMs = anchorMs,
                skillId = MeetingCommandPrompt.SKILL_ID,
                skillVersion = 1,
                question = clean,
                connectionId = target.connection.id,
                providerLabel = target.displayName,
                model = target.model,
                createdAtEpochMs = clock.epochMillis(),
                title = MeetingCommandPrompt.TITLE,
            )
        )
        // Attachments are stored under the new message id so that forMessage can find them below;
        // with no keeper they are dropped.
        if (attached.isNotEmpty()) this.files?.keep(meetingId, message.id, attached)

        // With no provider registered for the connection kind, the row fails with NO_PROVIDER but
        // its id is still returned.
        val provider = providers[target.connection.kind] ?: run {
            assistant.complete(message.id, AssistantResult(AssistantStatus.FAILED, "", error = EngineStrings.NO_PROVIDER))
            return message.id
        }

        val messages = MeetingCommandPrompt.request(target.model, clean, title, runner.guide)
        // File parts are sized against the room left after the characters the base request already
        // sends.
        val extracted = ChatFiles.parts(
            this.files?.forMessage(meetingId, message.id, clean) ?: emptyList(),
            ChatFiles.room(target, messages.charsSent, 600),
            NoteFiles.reads(target.connection),
        )
        // Without any usable file part the base request is sent unchanged.
        val input = if (extracted.empty) messages else
            MeetingCommandPrompt.request(target.model, clean, title, runner.guide, extracted)

        // These are filled by the stream callback: Completed gives the answer and usage, Failed
        // gives the error text, and other events are ignored.
        var answer: String? = null
        var failure: String? = null
        var usage: Usage? = null
        try {
            calls.stream(
                provider = provider,
                target = target,
                request = input,
                tag = EgressTag(
                    meetingId = meetingId,
                    title = title,
                    skillId = "app-command",
                    files = extracted.count.takeIf { it > 0 },
                ),
            ) {
                when (it) {
                    is LlmEvent.Completed -> { answer = it.content; usage = it.usage }
                    is LlmEvent.Failed -> failure = EngineStrings.error(it.error)
                    else -> Unit
                }
            }
        } catch (cancelled: CancellationException) {
            // NonCancellable lets the FAILED write finish while the coroutine is being cancelled,
            // and the rethrow keeps cancellation propagating.
            withContext(NonCancellable) {
                assistant.complete(message.id, AssistantResult(AssistantStatus.FAILED, ""))
            }
            throw cancelled
        } catch (_: Exception) {
            // Any other exception from the stream is reported as a network error.
            failure = EngineStrings.NETWORK
        }

        // Without a Completed event the row fails with the Failed event's error if there was one,
        // or else with NETWORK.
        val reply = answer ?: run {
            assistant.complete(
                message.id,
                AssistantResult(AssistantStatus.FAILED, "", error = failure ?: EngineStrings.NETWORK),
            )
            return message.id
        }

        val parsed = AppCommandText.extract(reply)
        // Commands run one after another in parse order, and a failing command does not stop the
        // ones after it.
        val results = parsed.calls.map { execute(it) }
        val body = MeetingCommandPrompt.card(parsed.text, results, parsed.unknown)
        assistant.complete(
            message.id,
            AssistantResult(AssistantStatus.DONE, body, inputTokens = usage?.totalInputTokens, outputTokens = usage?.outputTokens),
        )
        return message.id
    }

    /**
     * Cancellation is rethrown rather than turned into a failed command, so a cancelled run stops
     * instead of continuing to the next call.
     */
    private suspend fun execute(call: AppCommandCall): AppCommandResult = try {
        runner.run(call)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // A command that throws is reported as a failed result.
        AppCommandResult.Failed(
            localized("O comando não funcionou.", "The command didn't work.")
        )
    }
}
