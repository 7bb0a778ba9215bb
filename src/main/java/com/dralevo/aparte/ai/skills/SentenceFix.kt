/*
 * Asks a configured language model for a corrected version of one transcript sentence and turns
 * the outcome into a SentenceFixResult. fix looks up the meeting, picks a model target from stored
 * settings, finds the segment, and then hands off to ask. ask builds the meeting context, a window
 * of nearby segments and optional user memory into a request, which it streams through a shared
 * LlmCall. Stream events are gathered into two local variables, and only after the stream returns
 * do they become Failed, Unchanged or Suggested.
 */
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
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Suggests one corrected form of a transcript sentence through a language model,
 * using the neighbouring segments as context.
 */
class SentenceFix(
    private val meetings: MeetingRepository,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val format: TimeFormat,
    private val types: MeetingTypeSource = BuiltInTypes.source,
    private val memory: () -> String? = { null },
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
) {
    // One LlmCall is built per instance and reused by every fix, so all requests share the same
    // egress log, clock, guard and audit.
    private val calls = LlmCall(egress, clock, guard, audit)

    /** Whether any model option is available for sentence fixes. */
    fun observeAvailable(): Flow<Boolean> =
        connections.observeConnections().map { list ->
            ModelSettings.options(list).isNotEmpty()
        }

    suspend fun fix(meetingId: MeetingId, segmentId: Long, sentence: String): SentenceFixResult {
        // The meeting is checked before the model, so a deleted meeting reports MISSING even when
        // no provider is configured.
        val meeting = meetings.meeting(meetingId)
            ?: return SentenceFixResult.Failed(SentenceFixStrings.MISSING)
        val target = target()
        val provider = target?.let { providers[it.connection.kind] }
        // All three conditions give the same NO_PROVIDER message: no resolved target, no
        // registered provider for the connection's kind, or a connection that is not accepted.
        if (target == null || provider == null || !target.connection.accepted) {
            return SentenceFixResult.Failed(SentenceFixStrings.NO_PROVIDER)
        }
        val segments = meetings.segments(meetingId)
        val segment = segments.firstOrNull { it.id == segmentId }
            ?: return SentenceFixResult.Failed(SentenceFixStrings.MISSING)
        // A blank or whitespace-only sentence falls back to the stored segment text, so passing "
        // " sends the trimmed segment text instead.
        val text = sentence.trim().ifEmpty { segment.text.trim() }
        return try {
            ask(meeting, segments, segment, text, target, provider)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            SentenceFixResult.Failed(failure.message ?: EngineStrings.NETWORK)
        }
    }

    private suspend fun ask(
        meeting: Meeting,
        segments: List<Segment>,
        segment: Segment,
        sentence: String,
        target: ModelTarget,
        provider: LlmProvider,
    ): SentenceFixResult {
        val language = Prompts.language(meeting.language)
        val speakers = meetings.speakers(meeting.id.value)
        // Every speaker gets an ordinal, but only speakers with a name appear in names.
        val ordinals = speakers.associate { it.id to it.ordinal }
        val names = speakers.mapNotNull { speaker -> speaker.name?.let { speaker.id to it } }.toMap()
        // Blank memory is turned into null, so UserMemory.block never receives an empty string.
        val memoryText = memory()?.trim()?.takeIf { raw -> raw.isNotEmpty() }
        val block = UserMemory.block(memoryText)
        val title = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)
        val context = MeetingContext(
            title = title,
            date = format.dayMonth(meeting.startedAtEpochMs),
            language = meeting.language,
            background = meeting.context,
            type = types.type(meeting.typeId, language),
        )
        // Only a window of segments around the chosen one is sent, not the whole transcript.
        val window = SentenceFixPrompt.window(segments, segment)
        val transcript = ContextBuilder.transcript(window, ordinals, language, names)
        val request = SentenceFixPrompt.request(
            model = target.model,
            meeting = context,
            transcript = transcript,
            sentence = sentence,
            seq = segment.seq,
            memory = block,
        )
        // The stream callback writes these two variables and they are read once calls.stream
        // returns. A later event of the same kind overwrites an earlier one.
        var content: String? = null
        var failure: String? = null
        val tag = EgressTag(
            meetingId = meeting.id,
            title = title,
            skillId = "sentence-fix",
            memoryChars = block?.length?.toLong(),
        )
        calls.stream(
            provider = provider,
            target = target,
            request = request,
            tag = tag,
        ) { event ->
            when (event) {
                is LlmEvent.TextDelta -> Unit
                is LlmEvent.Completed -> content = event.content
                is LlmEvent.Refused -> failure = EngineStrings.refused(event.reason)
                is LlmEvent.Failed -> failure = EngineStrings.error(event.error)
            }
        }
        // A recorded failure wins even if content also arrived.
        failure?.let { reason -> return SentenceFixResult.Failed(reason) }
        val answer = content?.let(SentenceFixPrompt::parse)
            ?: return SentenceFixResult.Failed(SentenceFixStrings.INVALID)
        // A reply that parses but is rejected by SentenceFixRules is reported as Unchanged, not as
        // an error.
        val fixed = SentenceFixRules.accept(sentence, answer)
            ?: return SentenceFixResult.Unchanged
        return SentenceFixResult.Suggested(fixed, target.model)
    }

    // The sentence-fix model choice and the general "model.default" choice are both parsed and
    // passed to resolve with the connection list. A null result makes fix return NO_PROVIDER.
    private suspend fun target(): ModelTarget? {
        val list = connections.connections()
        val options = ModelSettings.options(list)
        return ModelSettings.resolve(
            list,
            options,
            ModelChoice.parse(settings.get(SentenceFixSettings.MODEL)),
            ModelChoice.parse(settings.get("model.default")),
        )?.target
    }
}
