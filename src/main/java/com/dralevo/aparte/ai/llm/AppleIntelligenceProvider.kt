package com.dralevo.aparte.ai.llm

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Exposes the on-device model as an [LlmProvider], so the request layer reaches Apple
 * Intelligence through the same interface as any other provider. The [ProviderConnection]
 * is ignored.
 *
 * The model reports a growing snapshot of its output; this provider diffs it into
 * [LlmEvent.TextDelta]s. The only capability offered is [LlmCapability.Streaming].
 */
class AppleIntelligenceProvider(
    internal val model: OnDeviceModel,
    internal val pollMs: Long = POLL_MS,
    internal val stallMs: Long = STALL_MS,
) : LlmProvider {

    override val kind: ProviderKind get() = ProviderKind.APPLE_INTELLIGENCE

    /** Whether Apple Intelligence can answer right now. Never throws. */
    fun availability(): OnDeviceAvailability =
        runCatching { OnDeviceAvailability.of(model.availability()) }
            .getOrDefault(OnDeviceAvailability.UNKNOWN)

    override suspend fun models(connection: ProviderConnection): List<LlmModel> {
        // UNKNOWN, including a failed availability check, is rejected like any other non-AVAILABLE
        // state.
        val state = availability()
        if (state != OnDeviceAvailability.AVAILABLE) {
            // Reject with the reason instead of listing a model that cannot answer.
            throw LlmException(LlmError.Rejected(AppleIntelligenceStrings.unavailable(state)))
        }
        return listOf(
            LlmModel(
                id = MODEL_ID,
                displayName = "Apple Intelligence",
                contextTokens = model.contextSize(),
                capabilities = setOf(LlmCapability.Streaming),
            ),
        )
    }

    override fun stream(connection: ProviderConnection, request: LlmRequest): Flow<LlmEvent> = flow {
        if (request.attachments.isNotEmpty()) {
            // The on-device model takes only text; attachments are refused rather than dropped.
            emit(LlmEvent.Failed(LlmError.Rejected(AppleIntelligenceStrings.NO_FILES)))
            return@flow
        }
        val state = availability()
        if (state != OnDeviceAvailability.AVAILABLE) {
            // Availability can change between listing the model and sending a request.
            emit(LlmEvent.Failed(LlmError.Rejected(AppleIntelligenceStrings.unavailable(state))))
            return@flow
        }
        val instructions = instructions(request)
        val prompt = prompt(request.messages)
        // The session is opened only after the early rejections, so those paths have nothing to
        // release.
        val session = model.start(instructions, prompt, request.maxOutputTokens)
        try {
            var sent = ""
            var idleMs = 0L
            while (true) {
                // A null poll or one that fails to decode is treated as a finished poll with
                // ERROR_OTHER, so the stream ends as a Temporary failure instead of looping.
                val poll = model.poll(session)?.let(Companion::decode)
                    ?: OnDevicePoll(done = true, error = ERROR_OTHER)
                // Only append-only growth is emitted: from "Hel" to "Hello" sends "lo". Text that
                // shrinks or stops starting with what was already sent emits nothing and counts as
                // idle.
                if (poll.text.length > sent.length && poll.text.startsWith(sent)) {
                    emit(LlmEvent.TextDelta(poll.text.substring(sent.length)))
                    sent = poll.text
                    idleMs = 0
                } else {
                    // Idle time is counted in poll intervals, not wall time. With the defaults,
                    // 90_000 / 50 = 1800 polls without growth trip the stall.
                    idleMs += pollMs
                }
                // A finished poll never trips the stall, even one with no new text.
                if (!poll.done && idleMs >= stallMs) {
                    emit(LlmEvent.Failed(LlmError.Temporary(AppleIntelligenceStrings.STALLED)))
                    return@flow
                }
                if (poll.done) {
                    // Token counts are estimated from text lengths.
                    val usage = Usage(
                        inputTokens = TokenEstimate.tokens(instructions.length + prompt.length).toLong(),
                        outputTokens = TokenEstimate.tokens(poll.text.length).toLong(),
                    )
                    // The completed event carries the final full poll text, which can differ from
                    // the emitted deltas if the snapshot diverged.
                    emit(finish(poll, request.output, usage))
                    return@flow
                }
                delay(pollMs)
            }
        } finally {
            // Release the session on every exit, including cancellation and failures.
            model.release(session)
        }
    }

    internal fun finish(poll: OnDevicePoll, output: OutputSpec, usage: Usage): LlmEvent =
        when (poll.error) {
            ERROR_NONE -> LlmEvent.Completed(content(poll.text, output), usage)
            ERROR_TOO_LONG -> LlmEvent.Failed(LlmError.Rejected(AppleIntelligenceStrings.TOO_LONG), usage)
            // A guardrail stop is reported as a refusal, not as an error.
            ERROR_GUARDRAIL -> LlmEvent.Refused(poll.message.ifBlank { null }, usage)
            ERROR_BUSY -> LlmEvent.Failed(LlmError.RateLimited(AppleIntelligenceStrings.BUSY), usage)
            ERROR_LANGUAGE -> LlmEvent.Failed(LlmError.Rejected(AppleIntelligenceStrings.LANGUAGE), usage)
            ERROR_ASSETS -> LlmEvent.Failed(LlmError.Temporary(AppleIntelligenceStrings.NOT_READY), usage)
            ERROR_OLD_SYSTEM -> LlmEvent.Failed(
                LlmError.Rejected(AppleIntelligenceStrings.unavailable(OnDeviceAvailability.OLD_SYSTEM)),
                usage,
            )
            else -> LlmEvent.Failed(LlmError.Temporary(AppleIntelligenceStrings.FAILED), usage)
        }

    companion object {
        const val MODEL_ID = "apple-on-device"
        const val POLL_MS = 50L

        /** How long unchanged, unfinished output is tolerated before the stream fails as stalled. */
        const val STALL_MS = 90_000L

        // Error codes reported by the on-device model's poll.
        const val ERROR_NONE = 0
        const val ERROR_TOO_LONG = 1
        const val ERROR_GUARDRAIL = 2
        const val ERROR_BUSY = 3
        const val ERROR_LANGUAGE = 4
        const val ERROR_ASSETS = 5
        const val ERROR_OLD_SYSTEM = 6
        const val ERROR_OTHER = 9

        /** Parsed defensively: a garbled poll yields null instead of throwing. */
        fun decode(text: String): OnDevicePoll? = runCatching {
            val fields = Json.parseToJsonElement(text).jsonObject
            OnDevicePoll(
                text = fields["text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                done = fields["done"]?.jsonPrimitive?.booleanOrNull ?: false,
                error = fields["error"]?.jsonPrimitive?.intOrNull ?: ERROR_NONE,
                message = fields["message"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        }.getOrNull()

        /** System prompt, plus a JSON-contract paragraph when a schema is requested. */
        fun instructions(request: LlmRequest): String = when (val output = request.output) {
            OutputSpec.Markdown -> request.system
            is OutputSpec.Json -> request.system.trimEnd() +
                "\n\nAnswer only with one JSON object that follows this JSON Schema, with no text, comments or code fences before or after it:\n" +
                output.schema
        }

        fun prompt(messages: List<LlmMessage>): String {
            val turns = messages.map { message ->
                message.role to message.parts.joinToString("\n\n") { it.text }.trim()
            }
            // An empty message list gives an empty prompt.
            val last = turns.lastOrNull() ?: return ""
            // A single message is sent bare, with no role label or history header.
            if (turns.size == 1) return last.second
            val history = turns.dropLast(1).joinToString("\n\n") { (role, text) ->
                "${if (role == Role.USER) "User" else "Assistant"}: $text"
            }
            return "Conversation so far:\n\n$history\n\nCurrent message:\n\n${last.second}"
        }

        /** For JSON output, keep the span from the first `{` to the last `}` when there is
         *  one; otherwise the text is returned unchanged. */
        fun content(text: String, output: OutputSpec): String {
            if (output !is OutputSpec.Json) return text
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            // "Sure: {\"a\":1} ok" yields {"a":1}. If there is no '{', no '}', or the last '}'
            // comes before the first '{', the text is kept whole.
            return if (start >= 0 && end > start) text.substring(start, end + 1) else text
        }
    }
}
