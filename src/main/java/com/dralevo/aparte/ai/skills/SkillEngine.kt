/*
 * Turns a chosen skill into a stored assistant answer for one meeting. start persists a pending
 * message, and run (or regenerate, after restarting that message) calls generate inside the work
 * context, then records whatever it returns as the message's final state. generate loads the
 * message, meeting, segments and speakers and builds the prompt in the meeting's language. It then
 * follows one of three paths: a single request, block-by-block answers that are merged, joined or
 * reduced, or, for the "prepare" skill, a conversation replaying earlier prepare answers. Every
 * request goes through attempt, which retries invalid JSON once, and call, which appends memory,
 * streams throttled text into the message and reports token usage that withUsage sums across
 * requests.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.Credential
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.TokenEstimate
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.PrivateNumbers
import com.dralevo.aparte.core.analytics.AiFeature
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.analytics.SkillName
import com.dralevo.aparte.core.analytics.SkillTrigger
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.AssistantResult
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.InterviewPlanRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewAssistantMessage
import com.dralevo.aparte.core.storage.StoredConnection
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Picks the requested model, falling back to the first enabled one. */
fun StoredConnection.target(modelId: String? = defaultModel): ModelTarget? =
    (enabledModels.find { it.id == modelId } ?: enabledModels.firstOrNull())
        ?.let { ModelTarget(toProvider(), it.id, it.displayName, it.contextTokens) }

/**
 * ProviderKind.valueOf throws IllegalArgumentException when the stored kind string matches no enum
 * name, and a blank secretRef yields Credential.None instead of an API key.
 */
fun StoredConnection.toProvider(): ProviderConnection = ProviderConnection(
    id,
    ProviderKind.valueOf(kind),
    displayName,
    baseUrl,
    if (secretRef.isBlank()) Credential.None else Credential.ApiKey(SecretRef(secretRef)),
    enabledModels.map { it.id },
    defaultModel,
    consentAtEpochMs,
)

/**
 * Runs skills against a meeting. [start] persists a pending assistant message, [run] generates
 * and completes it, and [regenerate] restarts it in place. Transcripts too long for one request
 * are split into blocks whose answers are merged or reduced.
 */
class SkillEngine(
  private val meetings: MeetingRepository,
  private val assistant: AssistantRepository,
  private val egress: EgressLog,
  private val providers: Map<ProviderKind, LlmProvider>,
  private val clock: WallClock,
  private val format: TimeFormat,
  /** Throttle for persisting streamed text. */
  private val flushMs: Long = FLUSH_MS,
  private val measurements: Measurements = Measurements.NONE,
  private val skills: SkillSource = BuiltInSkills.source,
  private val types: MeetingTypeSource = BuiltInTypes.source,
  private val plans: InterviewPlanRepository? = null,
  private val analytics: Analytics = NoOpAnalytics,
  private val memory: () -> String? = { null },
  private val work: CoroutineContext = EmptyCoroutineContext,
  private val guard: EgressGuard = EgressGuard(),
  private val audit: AuditLog = AuditLog.Off,
  private val files: ChatFileKeeper? = null,
  private val folderMemory: suspend (MeetingId) -> String? = { null },
  private val privateNumbers: suspend (MeetingId) -> Boolean = { false },
) {
  // Every request made by call goes through this one LlmCall via stream, tagged as the SKILL
  // feature.
  private val calls = LlmCall(egress, clock, guard, audit, analytics, AiFeature.SKILL)

  // Serves as the default requestedAtNanos, so timings run from the moment run or regenerate is
  // invoked.
  fun mark(): Long = measurements.now()

  /**
   * Persists a pending message for [skill] and returns its id; [run] fills it in.
   */
  suspend fun start(
    skill: Skill,
    meetingId: MeetingId,
    target: ModelTarget,
    anchorMs: Long,
    question: String? = null,
    code: Boolean = false,
    trigger: SkillTrigger = SkillTrigger.MANUAL,
    attached: List<ChatFile> = emptyList(),
  ): Long {
    // Only an explicit false refuses; a null acceptance passes. The throw happens before anything
    // is persisted.
    if (target.connection.accepted == false) throw NotAccepted(target.connection.displayName)
    // A blank question is stored as null, so "   " and an absent question end up the same.
    val cleaned = question?.trim()?.takeUnless { it.isEmpty() }
    val message = assistant.start(
      NewAssistantMessage(
        meetingId,
        anchorMs,
        skill.id,
        skill.version,
        cleaned,
        target.connection.id,
        target.displayName,
        target.model,
        clock.epochMillis(),
        code,
        skill.name,
      ),
    )
    // Files are stored under the new message id so generate can find them later through
    // forMessage; without a keeper, attachments are dropped silently.
    if (attached.isNotEmpty()) files?.keep(meetingId, message.id, attached)
    analytics.track(AnalyticsEvent.SkillRun(SkillName.of(skill.id), trigger))
    return message.id
  }

  /**
   * Runs a started message through [generate] and stores what came back.
   */
  suspend fun run(
    messageId: Long,
    skill: Skill,
    target: ModelTarget,
    requestedAtNanos: Long = mark(),
  ) {
    // Every outcome, including an exception, ends in assistant.complete, so the message leaves its
    // pending state.
    try {
      val result = withContext(work) { generate(messageId, skill, target, requestedAtNanos) }
      assistant.complete(messageId, result)
      // Total time is recorded only for answers that finished successfully.
      if (result.status == AssistantStatus.DONE) {
        measurements.since(MeasureStage.SKILL_TOTAL, requestedAtNanos, "skill" to skill.id)
      }
    } catch (e: CancellationException) {
      /** Stopped: the message still gets a final state, even though the scope is cancelled. */
      withContext(NonCancellable) {
        // In a cancelled coroutine, suspending calls would throw at once; NonCancellable lets the
        // FAILED state be written before the cancellation is rethrown to the caller.
        assistant.complete(messageId, AssistantResult(AssistantStatus.FAILED, text = "", error = EngineStrings.CANCELLED))
      }
      throw e
    } catch (_: Exception) {
      // Any other exception is swallowed and becomes a generic failure on the message, so callers
      // of run never see it.
      assistant.complete(messageId, AssistantResult(AssistantStatus.FAILED, text = "", error = EngineStrings.UNEXPECTED))
    }
  }

  /**
   * Restarts an existing message with the given target and runs the skill again.
   */
  suspend fun regenerate(messageId: Long, skill: Skill, target: ModelTarget, requestedAtNanos: Long = mark()) {
    // The check comes before restart so a refused connection leaves the existing answer untouched.
    if (target.connection.accepted == false) throw NotAccepted(target.connection.displayName)
    assistant.restart(
      messageId,
      skill.version,
      target.connection.id,
      target.displayName,
      target.model,
    )
    analytics.track(AnalyticsEvent.SkillRun(SkillName.of(skill.id), SkillTrigger.REGENERATE))
    run(messageId, skill, target, requestedAtNanos)
  }

  private suspend fun generate(
    messageId: Long,
    chosen: Skill,
    target: ModelTarget,
    requestedAtNanos: Long,
  ): AssistantResult {
    // A missing message or meeting both report EMPTY, while a provider kind with no registered
    // LlmProvider reports NO_PROVIDER.
    val message = assistant.message(messageId) ?: return failed(EngineStrings.EMPTY)
    val provider = providers[target.connection.kind] ?: return failed(EngineStrings.NO_PROVIDER)
    val meeting = meetings.meeting(message.meetingId) ?: return failed(EngineStrings.EMPTY)

    // Segments starting after the anchor are dropped unless the anchor is Long.MAX_VALUE (END,
    // live). With anchor 60000, a segment starting at 60000 is kept and one at 60001 is dropped.
    val spoken = meetings.segments(meeting.id)
      .filterNot {
        message.anchorMs != Long.MAX_VALUE && it.startMs > message.anchorMs
      }
    val segments = window(spoken, chosen.window, message.anchorMs)
    // Only the All window fails on an empty transcript; Recent and None may run with no segments
    // at all.
    if (segments.isEmpty() && chosen.window == SkillWindow.All) return failed(EngineStrings.EMPTY)

    val people = meetings.speakers(meeting.id.value)
    val ordinals = people.associate { it.id to it.ordinal }
    val names = people.mapNotNull { p -> p.name?.let { p.id to it } }.toMap()
    val title = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)
    /** Instructions are in the meeting's language, whatever the UI speaks. */
    val language = Prompts.language(meeting.language)
    val skill = inLanguage(chosen, language)
    val type = types.type(meeting.typeId, language)
    // A plan is attached only for interview meeting types, and only when it is not empty.
    val plan = if (!type.interview) null else plans?.plan(meeting.id)?.takeIf { !it.empty }
    val context = MeetingContext(
      title,
      format.dayMonth(meeting.startedAtEpochMs),
      meeting.language,
      meeting.context,
      message.code,
      type,
      plan,
      meeting.prep,
    )
    val chosenFiles = files?.forMessage(meeting.id, messageId, message.question) ?: emptyList()
    val reads = NoteFiles.reads(target.connection)

    // Every skill except "prepare" takes this transcript path and returns from it; "prepare" skips
    // to the conversation path below.
    if (chosen.id != "prepare") {
      val transcript = ContextBuilder.transcript(segments, ordinals, language, names)
      // The request without files is built first so its size can bound the room left for
      // attachments; it is rebuilt only when some file parts fit.
      val base = Prompts.request(skill, target.model, context, transcript, message.question)
      val attached = ChatFiles.parts(chosenFiles, ChatFiles.room(target, base.charsSent, skill.maxOutputTokens), reads)
      val whole =
        if (attached.empty) base
        else Prompts.request(skill, target.model, context, transcript, message.question, files = attached)

      val fits = fits(whole, target)
      // Context size is reported only when the skill uses context and some context, prep or plan
      // text exists.
      val contextChars = (meeting.context?.length ?: 0) + (meeting.prep?.length ?: 0) + (plan?.chars ?: 0)
      val contextUsed = if (skill.context && contextChars > 0) contextChars.toLong() else null

      // && binds tighter than ||, so SINGLE always takes this branch and AUTO takes it only when
      // the request fits; everything else is answered in blocks.
      if (skill.strategy == SkillStrategy.SINGLE || skill.strategy == SkillStrategy.AUTO && fits) {
        val send = Send(provider, target, meeting.id, title, skill.id, requestedAtNanos, contextUsed, attached.count)
        // A SINGLE skill that does not fit fails here without sending anything.
        if (!fits) return failed(SmallModel.tooLong(target, EngineStrings.TOO_LONG))
        return announced(attempt(messageId, skill, send, whole), attached.notice)
      }

      /** Too long for one request: answer block by block, then merge or reduce the partial answers. */
      val overhead = TokenEstimate.tokens(whole.charsSent - transcript.length)
      val room = target.contextTokens * FIT / 100 - skill.maxOutputTokens - overhead
      // When the prompt alone leaves fewer than MIN_BLOCK_TOKENS, splitting cannot help, so the
      // request fails.
      if (room < MIN_BLOCK_TOKENS) return failed(SmallModel.tooLong(target, EngineStrings.TOO_LONG))
      // A null start time means the first-text and provider timings are never recorded for block
      // requests.
      val send = Send(provider, target, meeting.id, title, skill.id, null, contextUsed, attached.count)
      val blocks = ContextBuilder.blocks(segments, room * 2)
      val partials = ArrayList<AssistantResult>()
      blocks.forEachIndexed { index, block ->
        assistant.setText(messageId, EngineStrings.part(index + 1, blocks.size))
        // A null live message keeps each block's streamed text out of the stored message.
        val result = attempt(
          null,
          skill,
          send,
          Prompts.request(
            skill,
            target.model,
            context,
            ContextBuilder.transcript(block, ordinals, language, names),
            message.question,
            files = attached,
          ),
        )
        // The first block that does not finish stops the loop; its result is returned with the
        // earlier blocks' token usage added and without the files notice.
        if (result.status != AssistantStatus.DONE) return withUsage(result, partials)
        partials.add(result)
      }
      // Clears the progress text before the final answer is produced.
      assistant.setText(messageId, "")
      if (skill.output == SkillOutput.JSON) {
        // Partials without parsed JSON are skipped, and the merged JSON also serves as the answer
        // text.
        val merged = SkillJson.merge(partials.mapNotNull(AssistantResult::json))
        return withUsage(AssistantResult(AssistantStatus.DONE, merged, json = merged), partials)
      }
      // Without a reduce instruction, the partial answers are joined with blank lines between
      // them.
      val reduce = skill.reduce
        ?: return announced(withUsage(AssistantResult(AssistantStatus.DONE, partials.joinToString("\n\n") { it.text }), partials), attached.notice)
      val joined = Prompts.reduce(skill, target.model, context, partials.map(AssistantResult::text), reduce, message.question)
      // The reduce request is streamed into the message, and json = false skips the JSON retry;
      // its usage includes every block.
      return announced(withUsage(attempt(messageId, skill, send, joined, json = false), partials), attached.notice)
    }

    /** Earlier finished prepare answers in this meeting become the conversation so far. */
    val turns = assistant.observeMessages(meeting.id)
      .first()
      .filter { response -> response.skillId == "prepare" && response.id < messageId && response.status == AssistantStatus.DONE }
      .map { response -> PrepTurn(response.question, response.text) }
    // Unlike the transcript path, this size ignores the skill's context flag and the interview
    // plan.
    val contextChars = listOfNotNull(meeting.context, meeting.prep).sumOf { it.length }
    val contextUsed = if (contextChars > 0) contextChars.toLong() else null

    val chat = Prompts.prepare(skill, target.model, context, turns, message.question)
    val parts = ChatFiles.parts(chosenFiles, ChatFiles.room(target, chat.charsSent, skill.maxOutputTokens), reads)
    val send = Send(provider, target, meeting.id, title, skill.id, requestedAtNanos, contextUsed, parts.count)
    // As in the transcript path, the prompt is built once without files to size the room, then
    // rebuilt with the parts that fit.
    return announced(attempt(messageId, skill, send, Prompts.prepare(skill, target.model, context, turns, message.question, parts)), parts.notice)
  }

  /**
   * Prefixes the files notice to a finished prose answer; JSON answers stay untouched.
   */
  private fun announced(result: AssistantResult, notice: String?): AssistantResult =
    if (notice == null || result.status != AssistantStatus.DONE || result.json != null) result
    else result.copy(text = ChatFiles.announce(notice, result.text))

  /**
   * The transcript segments a skill may see. [SkillWindow.Recent] counts back from [anchorMs], or from
   * the end of the last segment when [anchorMs] is [Long.MAX_VALUE] (live).
   */
  private fun window(spoken: List<Segment>, window: SkillWindow, anchorMs: Long): List<Segment> =
    when (window) {
      SkillWindow.All -> spoken
      SkillWindow.None -> emptyList()
      is SkillWindow.Recent -> {
        // Live runs count back from the latest segment end, or from 0 when there are no segments.
        val end = if (anchorMs == Long.MAX_VALUE) spoken.maxOfOrNull { it.endMs } ?: 0L else anchorMs
        // Example: a 300000 ms window at anchor 600000 keeps every segment ending at 300000 or
        // later, including ones that started earlier.
        spoken.filter { it.endMs >= end - window.ms }
      }
    }

  /**
   * A built-in skill is swapped for its version in [language]; any other skill is used as it is.
   */
  private fun inLanguage(skill: Skill, language: AppLanguage): Skill {
    // A skill counts as built-in only when it equals, field by field, the source's version in some
    // language; an edited copy differs and is kept as it is.
    val exact = AppLanguage.entries.any { candidate -> skills.skill(skill.id, candidate) == skill }
    // If the source has no version in the meeting's language, the given skill is used instead.
    return if (exact) skills.skill(skill.id, language) ?: skill else skill
  }

  /**
   * One request. When structured output was expected and the answer isn't valid JSON, the request is
   * sent once more; a second invalid answer fails.
   */
  private suspend fun attempt(
    liveMessage: Long?,
    skill: Skill,
    send: Send,
    request: LlmRequest,
    json: Boolean = skill.output == SkillOutput.JSON,
  ): AssistantResult {
    // Validation applies only to answers that finished; a failed stream is returned without a
    // retry.
    var result = call(liveMessage, send, request)
    if (json && result.status == AssistantStatus.DONE && !SkillJson.valid(result.text, skill.schema)) {
      // Clears any streamed invalid answer so the retry starts from empty text.
      liveMessage?.let { assistant.setText(it, "") }
      val first = result
      // The retry's usage includes the first call's tokens.
      result = withUsage(call(liveMessage, send, request), listOf(first))
      if (result.status == AssistantStatus.DONE && !SkillJson.valid(result.text, skill.schema)) {
        return result.copy(status = AssistantStatus.FAILED, error = EngineStrings.INVALID_JSON)
      }
    }
    // Only successful JSON answers get parsed JSON attached; prose and failures keep json unset.
    return if (json && result.status == AssistantStatus.DONE) result.copy(json = SkillJson.clean(result.text)) else result
  }

  /**
   * Adds the token usage of [others] to [result].
   */
  private fun withUsage(result: AssistantResult, others: List<AssistantResult>): AssistantResult {
    // Nulls are skipped and a total stays null only when no result reported it. Example: others
    // with 100 and 200 input tokens plus a null result give 300.
    if (others.isEmpty()) return result
    val input = (others.mapNotNull(AssistantResult::inputTokens) + listOfNotNull(result.inputTokens))
    val output = (others.mapNotNull(AssistantResult::outputTokens) + listOfNotNull(result.outputTokens))
    return result.copy(
      inputTokens = input.takeIf { it.isNotEmpty() }?.sum(),
      outputTokens = output.takeIf { it.isNotEmpty() }?.sum(),
    )
  }

  private suspend fun stream(
    keepNumbersPrivate: Boolean,
    provider: LlmProvider,
    target: ModelTarget,
    request: LlmRequest,
    tag: EgressTag,
    onEvent: suspend (LlmEvent) -> Unit,
  ) {
    // The provider call runs inside PrivateNumbers.Key.within with this meeting's flag.
    PrivateNumbers.Key.within(keepNumbersPrivate) { calls.stream(provider, target, request, tag, true, onEvent = onEvent) }
  }

  /**
   * Sends [request] with the user and folder memory appended to its system prompt, streaming the
   * answer into [live] when given.
   */
  private suspend fun call(live: Long?, send: Send, request: LlmRequest): AssistantResult {
    val text = StringBuilder()
    var flushedAt: Long? = null
    var result: AssistantResult? = null
    val streamed = measurements.now()
    val block = FolderMemoryContext.join(UserMemory.block(memory()), folderMemory(send.meetingId))
    // With no memory block, the request is sent unchanged; otherwise the block follows the system
    // prompt after a blank line.
    val sent = block?.let { request.copy(system = request.system + "\n\n" + it) } ?: request
    // The egress tag records the memory length, and the file count only when files were attached.
    val tag = EgressTag(
      send.meetingId,
      send.title,
      send.skillId,
      send.contextChars,
      block?.length?.toLong(),
      send.files.takeIf { it > 0 },
    )
    val keepNumbersPrivate = privateNumbers(send.meetingId)
    stream(keepNumbersPrivate, send.provider, send.target, sent, tag) { event ->
      when (event) {
        is LlmEvent.TextDelta -> {
          // The first text delta records both timings, then clears the start time so retries and
          // reduce calls sharing this Send record nothing.
          send.requestedAtNanos?.let {
            measurements.since(MeasureStage.SKILL_FIRST_TEXT, it, "skill" to send.skillId)
            measurements.since(MeasureStage.SKILL_PROVIDER, streamed, "skill" to send.skillId)
            send.requestedAtNanos = null
          }
          text.append(event.text)
          if (live != null) {
            val now = clock.epochMillis()
            val last = flushedAt
            // The first delta is flushed at once, and later ones only after flushMs. With 120 ms
            // and deltas at 0, 50 and 130, writes happen at 0 and 130; the final text is stored by
            // complete.
            if (last == null || now - last >= flushMs) {
              flushedAt = now
              assistant.setText(live, text.toString())
            }
          }
        }
        is LlmEvent.Completed -> {
          // The input count comes from totalInputTokens in the completion usage.
          result = AssistantResult(AssistantStatus.DONE, text.toString(), null, null, event.usage.totalInputTokens, event.usage.outputTokens)
        }
        is LlmEvent.Failed -> {
          // A provider failure keeps the text streamed so far alongside the error.
          result = AssistantResult(AssistantStatus.FAILED, text.toString(), null, EngineStrings.error(event.error))
        }
        else -> Unit
      }
    }
    /** A stream that ends without a final event failed on the way. */
    return result ?: AssistantResult(AssistantStatus.FAILED, text.toString(), null, EngineStrings.NETWORK)
  }

  // Estimated prompt tokens plus attachment tokens plus the output budget must stay within 80% of
  // the window. Example: a 10000-token window allows 8000.
  private fun fits(request: LlmRequest, target: ModelTarget) =
    TokenEstimate.tokens(request.charsSent) +
      request.attachments.sumOf(NoteFiles::tokens) +
      request.maxOutputTokens <=
      target.contextTokens * FIT / 100

  private fun failed(error: String) = AssistantResult(AssistantStatus.FAILED, text = "", error = error)

  /**
   * What a request needs besides the prompt: where it goes, what it is about and what it carries.
   */
  private class Send(
    val provider: LlmProvider,
    val target: ModelTarget,
    val meetingId: MeetingId,
    val title: String,
    val skillId: String,
    var requestedAtNanos: Long?,
    val contextChars: Long?,
    val files: Int = 0,
  )

  companion object {
    // The live anchor that generate and window treat as "no upper bound".
    const val END = Long.MAX_VALUE
    // Default throttle for writing streamed text into the message.
    const val FLUSH_MS = 120L

    /** Percentage of the model's context window a request may fill. */
    private const val FIT = 80
    private const val MIN_BLOCK_TOKENS = 2000
  }
}
