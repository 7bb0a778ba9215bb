/*
 * Suggests names for a meeting's unnamed far-end speakers by asking a language model and storing
 * what it returns as suggestions. run loads the meeting, resolves a model target, and picks as
 * candidates the speakers heard on system audio that still have no name and no suggestion. name
 * then fits the transcript into the model's context window, streams one request through LlmCall,
 * parses the reply, and filters it through SpeakerNameRules before storing. observeAvailable
 * combines the "names.ai" setting with the live connections. Every failure except cancellation
 * comes back as a Failed result.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.TokenEstimate
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Suggests names for the unnamed remote speakers of a meeting.
 *
 * It only ever *suggests*: results are stored through
 * [MeetingRepository.suggestNames].
 */
class SpeakerNaming(
    private val meetings: MeetingRepository,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val format: TimeFormat,
    private val memory: () -> String? = { null },
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
) {
    // Built once per instance, so every request from this class shares the same egress log, clock,
    // guard and audit.
    private val calls = LlmCall(egress, clock, guard, audit)

    // The setting is read fresh on every call, so a change takes effect on the next run.
    suspend fun enabled(): Boolean = SpeakerNameSettings.enabled(settings.get("names.ai"))

    // Emits again whenever either the setting or the connection list changes, and is true only
    // when naming is enabled and at least one model option exists.
    fun observeAvailable(): Flow<Boolean> =
        combine(
            settings.observe("names.ai"),
            connections.observeConnections(),
        ) { enabled, connections ->
            SpeakerNameSettings.enabled(enabled) && ModelSettings.options(connections).isNotEmpty()
        }

    /** Asks the model for names of the far-end speakers that have neither a name nor a suggestion. */
    suspend fun run(meetingId: MeetingId): SpeakerNamingResult {
        // A missing meeting is reported with the same EMPTY message as a meeting without segments.
        val meeting = meetings.meeting(meetingId)
            ?: return SpeakerNamingResult.Failed(SpeakerNameStrings.EMPTY)
        val target = target()
        val provider = target?.let { providers[it.connection.kind] }
        // A resolved target whose connection has not been accepted is treated the same as having
        // no provider.
        if (target == null || provider == null || !target.connection.accepted) {
            return SpeakerNamingResult.Failed(SpeakerNameStrings.NO_PROVIDER)
        }
        val segments = meetings.segments(meetingId)
        if (segments.isEmpty()) return SpeakerNamingResult.Failed(SpeakerNameStrings.EMPTY)

        val speakers = meetings.speakers(meetingId.value)
        // Only speakers heard on the system (far-end) audio, still without a name
        // or a suggestion, are candidates.
        val remote = segments.filter { it.source == SourceKind.SYSTEM }.mapNotNull { it.speakerId }.toSet()
        val candidates = speakers.filter { it.id in remote && it.name == null && it.suggestion == null }
        if (candidates.isEmpty()) return SpeakerNamingResult.NothingToName

        // The CancellationException branch comes first so that coroutine cancellation still
        // propagates instead of being swallowed by the general Exception branch.
        return try {
            name(meeting, segments, speakers, candidates, target, provider)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Any other failure is reported as a result instead of propagating.
            SpeakerNamingResult.Failed(failure.message ?: EngineStrings.NETWORK)
        }
    }

    private suspend fun name(
        meeting: Meeting,
        segments: List<Segment>,
        speakers: List<Speaker>,
        candidates: List<Speaker>,
        target: ModelTarget,
        provider: LlmProvider,
    ): SpeakerNamingResult {
        val language = Prompts.language(meeting.language)
        // Only already named speakers go into this map, while ordinals below covers every speaker.
        val names = speakers.mapNotNull { speaker -> speaker.name?.let { speaker.id to it } }.toMap()
        val ordinals = speakers.associate { it.id to it.ordinal }
        // Labels follow the ordinal, so a candidate with ordinal 3 is sent as "P3".
        val labels = candidates.map { speaker -> "P${speaker.ordinal}" }
        // Notes that are blank or only whitespace become null, so no memory block is built from
        // them.
        val notes = memory()?.trim()?.takeIf { it.isNotEmpty() }
        val memory = UserMemory.block(notes)
        val heading = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)
        val context = MeetingContext(heading, format.dayMonth(meeting.startedAtEpochMs), meeting.language)

        // The prompt is first built with an empty transcript only to measure the fixed part of the
        // request.
        val fixed = SpeakerNamePrompt.request(target.model, context, "", labels, memory).charsSent
        // With 32000 context tokens and a fixed part of 600 tokens, the budget is 32000*80/100 -
        // 1000 - 600 = 24000. With 4000 context tokens it would be 3200 - 1000 - 600 = 1600, which
        // is raised to 2000. The budget is doubled before being passed to blocks, and only the
        // first block is used, so any later transcript is not sent.
        val blockBudget = target.contextTokens * FIT / 100 -
            1000 - TokenEstimate.tokens(fixed)
        // The transcript gets what is left of the context window, but never less
        // than MIN_BLOCK_TOKENS.
        val block = ContextBuilder.blocks(segments, blockBudget.coerceAtLeast(MIN_BLOCK_TOKENS) * 2, 0).first()
        val request = SpeakerNamePrompt.request(
            target.model,
            context,
            ContextBuilder.transcript(block, ordinals, language, names),
            labels,
            memory,
        )

        // The stream callback fills these two values. If both get set, the problem wins at the
        // check below.
        var reply: String? = null
        var problem: String? = null
        calls.stream(
            provider,
            target,
            request,
            EgressTag(
                meeting.id,
                heading,
                "speaker-names",
                memoryChars = memory?.length?.toLong(),
            ),
        ) { event ->
            when (event) {
                is LlmEvent.TextDelta -> Unit
                is LlmEvent.Completed -> reply = event.content
                is LlmEvent.Refused -> problem = EngineStrings.refused(event.reason)
                is LlmEvent.Failed -> problem = EngineStrings.error(event.error)
            }
        }
        problem?.let { return SpeakerNamingResult.Failed(it) }
        // A stream that never completed and a reply that parse rejects both end as INVALID.
        val card = reply?.let(SpeakerNamePrompt::parse)
            ?: return SpeakerNamingResult.Failed(SpeakerNameStrings.INVALID)

        // Every speaker that is not a candidate is handed to the rules as well.
        val taken = speakers.filter { speaker -> candidates.none { it.id == speaker.id } }
        // The rules receive the same block that was sent, not the full segment list.
        val suggestions = SpeakerNameRules.resolve(card, candidates, taken, block, target.model, notes)
        if (suggestions.isEmpty()) return SpeakerNamingResult.NoneFound

        // stored can be lower than the number of suggestions. A count of zero writes no audit
        // entry and ends as NoneFound.
        val stored = meetings.suggestNames(meeting.id.value, suggestions)
        if (stored > 0) {
            AiActions.record(
                audit,
                "names_suggested",
                stored.toString(),
                mapOf("count" to stored.toString()),
                "meeting:${meeting.id.value}",
            )
        }
        return if (stored > 0) SpeakerNamingResult.Suggested(stored) else SpeakerNamingResult.NoneFound
    }

    // The speaker-name model setting is passed ahead of "model.default", and only the target of
    // the resolved choice is returned.
    private suspend fun target(): ModelTarget? {
        val connections = connections.connections()
        val options = ModelSettings.options(connections)
        return ModelSettings.resolve(
            connections,
            options,
            ModelChoice.parse(settings.get(SpeakerNameSettings.MODEL)),
            ModelChoice.parse(settings.get("model.default")),
        )?.target
    }

    private companion object {
        /**
         * FIT is the percentage of the context window that the prompt may fill.
         */
        const val FIT = 80
        const val MIN_BLOCK_TOKENS = 2000
    }
}
