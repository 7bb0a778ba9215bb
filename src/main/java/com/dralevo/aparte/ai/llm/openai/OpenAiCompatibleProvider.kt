/*
 * Talks to Chat Completions-style HTTP endpoints: it lists models and streams chat replies as
 * LlmEvent values. models() fetches /models and keeps only ids found in KNOWN for the official
 * endpoint, while custom endpoints also get their other ids with basic capabilities. stream()
 * builds a JSON body with body(), posts it through request(), and read() parses the server-sent
 * "data:" lines into text deltas and then one Completed or Refused event. Non-success statuses and
 * in-stream error frames become LlmError values through error() and streamError(), and authorize()
 * adds the stored bearer key to every request.
 */
package com.dralevo.aparte.ai.llm.openai

import com.dralevo.aparte.ai.llm.AttachmentKind
import com.dralevo.aparte.ai.llm.Credential
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmCapability
import com.dralevo.aparte.ai.llm.LlmError
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmException
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmModel
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.ai.llm.Usage
import com.dralevo.aparte.core.audit.AuditHttp
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.secrets.SecretStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import io.ktor.utils.io.readLine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Chat Completions provider for the official OpenAI API and compatible
 * endpoints. Model ids in [KNOWN] get structured output and reasoning effort;
 * other ids are sent with the JSON schema as a prompt hint instead.
 */
class OpenAiCompatibleProvider(
    private val secrets: SecretStore,
    engine: HttpClientEngine = defaultEngine(),
    private val retryDelayMs: Long = RETRY_DELAY_MS,
    audit: AuditLog = AuditLog.Off,
) : LlmProvider {
    override val kind = ProviderKind.OPENAI_COMPATIBLE

    // Non-success responses are handled by the caller instead of thrown.
    private val http = AuditHttp.client(engine, audit, "openai_compatible") {
        expectSuccess = false
        install(HttpTimeout) {
            // A stream may stay silent between packets for up to five minutes before the socket
            // timeout fails it, which leaves room for slow generations.
            connectTimeoutMillis = CONNECT_TIMEOUT_MS
            socketTimeoutMillis = SOCKET_TIMEOUT_MS
        }
    }
    /**
     * Lists the endpoint's models with display names, context windows and capabilities; transport
     * failures and non-success statuses surface as LlmException.
     */
    override suspend fun models(connection: ProviderConnection): List<LlmModel> {
        val base = base(connection.baseUrl)

        // Cancellation is rethrown untouched so that a cancelled coroutine is not reported as a
        // network error.
        val response = try {
            http.request {
                url("$base/models")
                authorize(connection)
                method = HttpMethod.Get
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error text falls back to the exception's class name, then to an empty string,
            // when the exception has no message.
            throw LlmException(LlmError.Network(e.message ?: e::class.simpleName ?: ""))
        }

        if (!response.status.isSuccess()) {
            throw LlmException(error(response.status.value, response.bodyAsText()))
        }

        // A body that parses to something other than a JSON object, or that has no "data" array,
        // yields an empty model list.
        val payload = json.parseToJsonElement(response.bodyAsText()) as? JsonObject
        // Entries that are not objects or have no string "id" are dropped.
        val ids = (payload?.get("data") as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.string("id") }
            ?: emptyList()

        // Known ids are sorted alphabetically, so the insertion order of KNOWN does not decide the
        // result order.
        val withFacts = ids
            .mapNotNull { id -> KNOWN[id]?.let { id to it } }
            .sortedBy { it.first }

        val ordered: List<Pair<String, KnownModel?>> = if (official(connection.baseUrl)) {
            withFacts
        } else {
            // Custom endpoints also list the models we have no facts for.
            withFacts + ids.filter { it !in KNOWN }.sorted().map { it to null }
        }
        // For example, an unknown id "my-model" on a custom endpoint becomes name "my-model",
        // context 32000 and only the Streaming capability.
        return ordered.map { (id, known) ->
            LlmModel(
                id,
                known?.name ?: id,
                known?.context ?: UNKNOWN_CONTEXT,
                if (known == null) BASIC else FULL,
            )
        }
    }

    /**
     * Runs at most RETRIES + 1 attempts, two in all, and each attempt rebuilds the body from the
     * same request.
     */
    override fun stream(connection: ProviderConnection, request: LlmRequest): Flow<LlmEvent> = channelFlow {
        for (attempt in 0..RETRIES) {
            val outcome = try {
                request(connection, body(request))
            } catch (e: CancellationException) {
                throw e
            } catch (e: LlmException) {
                // An LlmException, such as the missing-key error from authorize(), ends the flow
                // at once without another attempt.
                throw e
            } catch (e: Exception) {
                // Other exceptions, including a malformed JSON chunk or a connection dropped
                // mid-stream, are never retried, since text deltas may already have reached the
                // collector.
                Outcome.Error(LlmError.Network(e.message ?: e::class.simpleName ?: ""), retry = false)
            }
            when (outcome) {
                Outcome.Done -> return@channelFlow
                is Outcome.Error -> {
                    // Only errors reported before any output are marked retryable.
                    if (attempt == RETRIES || !outcome.retry) {
                        // Closing the channel with the exception makes the collector of the flow
                        // receive the LlmException.
                        close(LlmException(outcome.error))
                        return@channelFlow
                    }

                    // Waits retryDelayMs, 2000 ms by default, before the second attempt.
                    delay(retryDelayMs)
                }
            }
        }
    }.flowOn(Dispatchers.Default)
    /**
     * execute keeps the response open while read() consumes the body, so lines are handled as they
     * arrive rather than after the whole reply.
     */
    private suspend fun ProducerScope<LlmEvent>.request(connection: ProviderConnection, body: String): Outcome =
        http.preparePost("${base(connection.baseUrl)}/chat/completions") {
            authorize(connection)
            setBody(TextContent(body, ContentType.Application.Json))
        }.execute { read(it) }
    /**
     * One streamed attempt.
     */
    private suspend fun ProducerScope<LlmEvent>.read(
        response: HttpResponse,
    ): Outcome {
        val status = response.status.value
        if (!response.status.isSuccess()) {
            val error = error(status, response.bodyAsText())
            // Only 429 rate limits and 5xx statuses are retried; for example a 401 maps to
            // InvalidKey and the stream ends at once.
            return Outcome.Error(error, retry = error is LlmError.RateLimited || error is LlmError.Temporary)
        }

        // The body is read line by line as a server-sent event stream.
        val channel = response.bodyAsChannel()
        val text = StringBuilder()
        val refusal = StringBuilder()
        var usage = Usage()
        var finished = false
        var truncated = false

        while (true) {
            val line = channel.readLine() ?: break
            // Lines without a "data:" prefix, such as blanks, comments or event names, carry
            // nothing used here.
            if (!line.startsWith("data:")) continue

            val data = line.removePrefix("data:").trim()
            // The "[DONE]" sentinel counts as a normal end even when no finish_reason was seen.
            if (data == DONE) {
                finished = true
                break
            }
            if (data.isEmpty()) continue

            // Data that parses to something other than an object is skipped; text that is not JSON
            // at all throws and ends the attempt as a network error.
            val chunk = json.parseToJsonElement(data) as? JsonObject ?: continue
            (chunk["error"] as? JsonObject)?.let { return Outcome.Error(streamError(it), retry = false, usage) }

            (chunk["usage"] as? JsonObject)?.let { usage = usage(it) }

            // Chunks without choices, such as the trailing usage-only chunk, still update usage
            // above before being skipped here.
            val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: continue
            // Any non-empty finish_reason marks the answer complete; "length" also flags it as
            // truncated by the token limit.
            choice.string("finish_reason")?.takeIf { it.isNotEmpty() }?.let {
                finished = true
                if (it == LENGTH) truncated = true
            }

            val delta = choice["delta"] as? JsonObject ?: continue
            // Refusal text is only collected, never sent as a delta.
            delta.string("refusal")?.let { refusal.append(it) }
            // Empty content fragments are neither stored nor sent.
            delta.string("content")?.takeIf(String::isNotEmpty)?.let {
                text.append(it)
                send(LlmEvent.TextDelta(it))
            }
        }

        // Without a `finish_reason` or the `[DONE]` sentinel the stream was
        // cut mid-answer.
        if (!finished) {
            return Outcome.Error(LlmError.Network("The stream ended before the answer was complete"), retry = false, usage)
        }

        // A refusal is reported instead of the collected text.
        val outcome = if (refusal.isNotBlank()) {
            // When the model refused, the refusal text is not passed on; the event carries null
            // and the usage.
            LlmEvent.Refused(null, usage)
        } else {
            // The full text is sent again here even though every fragment already went out as a
            // TextDelta.
            LlmEvent.Completed(text.toString(), usage, truncated)
        }
        send(outcome)
        return Outcome.Done
    }
    /**
     * Adds the bearer key for API-key credentials; other credentials send no
     * header. A credential whose secret is missing fails as an invalid key.
     */
    private suspend fun HttpRequestBuilder.authorize(connection: ProviderConnection) {
        // Credentials other than API keys return here and send no Authorization header.
        val credential = connection.credential as? Credential.ApiKey ?: return
        val key = secrets.get(credential.secret) ?: throw LlmException(LlmError.InvalidKey(NO_KEY))
        header("Authorization", "Bearer $key")
    }
    /**
     * Result of one attempt: Done after the final event was sent, or Error with whether stream()
     * may try again.
     */
    sealed interface Outcome {
        data object Done : Outcome
        data class Error(
            val error: LlmError,
            val retry: Boolean,
            val usage: Usage? = null,
        ) : Outcome
    }

    /** Display name and context window of a recognised model. */
    data class KnownModel(val name: String, val context: Int)

    companion object {
        val OFFICIAL_BASE_URL: String = ProviderKind.OPENAI_COMPATIBLE.defaultBaseUrl
        val DEFAULT_MODEL: String? = ProviderKind.OPENAI_COMPATIBLE.defaultModel

        fun base(baseUrl: String?): String = baseUrl
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf(String::isNotEmpty)
            ?: OFFICIAL_BASE_URL

        /** Whether [baseUrl] is the official endpoint (the default one). */
        fun official(baseUrl: String?): Boolean = ProviderKind.OPENAI_COMPATIBLE.official(baseUrl)

        /**
         * Builds the streaming request body: a system message, then the conversation, token limit
         * and usage reporting, plus effort and strict JSON schema only for ids in KNOWN.
         */
        internal fun body(request: LlmRequest): String {
            val known = request.model in KNOWN
            // The prompt hint is used only for Json output with an id that is not in KNOWN, since
            // known ids get response_format instead.
            val schemaHint = ((request.output as? OutputSpec.Json)?.takeUnless { known })?.let(::schemaHint).orEmpty()
            val output = request.output
            return buildJsonObject {
                put("model", request.model)
                putJsonArray("messages") {
                    add(
                        buildJsonObject {
                            put("role", "system")
                            put("content", request.system)
                        },
                    )
                    // The schema hint is appended only to the last message, so earlier turns are
                    // sent unchanged.
                    request.messages.forEachIndexed { index, message ->
                        val hint = if (index == request.messages.lastIndex) schemaHint else ""
                        add(
                            buildJsonObject {
                                // Every role other than USER is sent as "assistant".
                                put("role", if (message.role == Role.USER) "user" else "assistant")
                                // Messages with any attachment use an array of typed parts; the
                                // rest use one plain string.
                                if (message.parts.any { it.attachment != null }) {
                                    put("content", parts(message, hint))
                                } else {
                                    put("content", plain(message) + hint)
                                }
                            },
                        )
                    }
                }
                put("max_completion_tokens", request.maxOutputTokens)
                put("stream", true)
                // include_usage asks the server for a final chunk carrying token counts, which
                // read() picks up.
                putJsonObject("stream_options") { put("include_usage", true) }
                // OpenAI-specific parameters are only sent for known model ids;
                // unknown ids get the schema as a prompt hint instead.
                if (known) {
                    request.effort?.let { put("reasoning_effort", effort(it)) }
                }
                if (known && output is OutputSpec.Json) {
                    putJsonObject("response_format") {
                        put("type", "json_schema")
                        putJsonObject("json_schema") {
                            put("name", output.name)
                            put("schema", output.schema)
                            // Strict mode asks the server to keep the reply to the given schema.
                            put("strict", true)
                        }
                    }
                }
            }.toString()
        }

        /**
         * Recognised model ids with their display names and context windows.
         */
        val KNOWN: Map<String, KnownModel> = linkedMapOf(
            "gpt-6-astra" to KnownModel("GPT-6 Astra", GPT6),
            "gpt-6.1-sol" to KnownModel("GPT-6.1 Sol", GPT6),
            "gpt-6-luna" to KnownModel("GPT-6 Luna", GPT6),
            "gpt-6-sol" to KnownModel("GPT-6 Sol", GPT6),
            "gpt-5.6-sol" to KnownModel("GPT-5.6 Sol", GPT6),
            "gpt-5.6-terra" to KnownModel("GPT-5.6 Terra", GPT6),
            "gpt-5.6-luna" to KnownModel("GPT-5.6 Luna", GPT6),
            "gpt-5.5" to KnownModel("GPT-5.5", GPT6),
            "gpt-5.4" to KnownModel("GPT-5.4", GPT6),
            "gpt-5.4-mini" to KnownModel("GPT-5.4 mini", GPT5),
            "gpt-5.2" to KnownModel("GPT-5.2", GPT5),
            "gpt-5" to KnownModel("GPT-5", GPT5),
            "gpt-5-mini" to KnownModel("GPT-5 mini", GPT5),
            "gpt-5-nano" to KnownModel("GPT-5 nano", GPT5),
        )

        /** Context window of the larger models. */
        private const val GPT6 = 1_050_000

        /** Context window of the smaller models. */
        private const val GPT5 = 400_000
        /**
         * Context window reported for models that are not in KNOWN.
         */
        const val UNKNOWN_CONTEXT = 32_000
        /**
         * Capabilities of models not in KNOWN: streaming only, matching body(), which skips effort
         * and response_format for them.
         */
        private val BASIC = setOf(LlmCapability.Streaming)

        private val FULL = setOf(
            LlmCapability.Streaming,
            LlmCapability.StructuredOutput,
            LlmCapability.PromptCaching,
            LlmCapability.Effort,
        )

        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Attachment parts are left out; the text parts are joined with a blank line between them.
         */
        private fun plain(message: LlmMessage): String = message.parts
            .filter { it.attachment == null }
            .joinToString("\n\n") { it.text }
        /**
         * Consecutive text parts are merged into one text item before each attachment; for example
         * text, text, image, text gives three items: joined text, image, text plus hint.
         */
        private fun parts(message: LlmMessage, hint: String): JsonArray = buildJsonArray {
            val buffer = mutableListOf<String>()

            fun flush(with: String = "") {
                val text = buffer.joinToString("\n\n") + with
                buffer.clear()
                // Empty text is not emitted, so an empty hint after a trailing attachment adds
                // nothing.
                if (text.isNotEmpty()) {
                    add(buildJsonObject {
                        put("type", "text")
                        put("text", text)
                    })
                }
            }
            message.parts.forEach { part ->
                val file = part.attachment
                if (file == null) {
                    buffer += part.text
                    return@forEach
                }

                flush()
                // Attachments are embedded inline as base64 data URLs rather than uploaded
                // separately.
                val url = "data:${file.mediaType};base64,${file.base64}"
                add(
                    when (file.kind) {
                        AttachmentKind.IMAGE -> buildJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", url) }
                        }

                        AttachmentKind.PDF -> buildJsonObject {
                            put("type", "file")
                            putJsonObject("file") {
                                put("filename", file.name)
                                put("file_data", url)
                            }
                        }
                    },
                )
            }
            // The hint joins the trailing text, or forms its own text item when the message ends
            // with an attachment.
            flush("$hint")
        }
        private const val MAX_MESSAGE = 300

        /**
         * Maps a failed HTTP status and its body to an LlmError, reading the message and code from
         * the JSON "error" object when there is one.
         */
        internal fun error(status: Int, body: String): LlmError {
            val error = runCatching { json.parseToJsonElement(body) }.getOrNull()
                .let { (it as? JsonObject)?.get("error") as? JsonObject }
            // The detail is the error message, else the first 300 characters of the body, else
            // "HTTP <status>" when the body is blank.
            val detail = error?.string("message") ?: body.take(MAX_MESSAGE).ifBlank { "HTTP $status" }
            val code = error?.string("code") ?: error?.string("type")
            return when {
                status == 401 || status == 403 -> LlmError.InvalidKey(detail)

                // A 429 with code insufficient_quota maps to Rejected rather than RateLimited, so
                // stream() does not retry it.
                status == 429 && code == "insufficient_quota" -> LlmError.Rejected(detail)

                status == 429 -> LlmError.RateLimited(detail)

                status >= 500 -> LlmError.Temporary(detail)

                else -> LlmError.Rejected(detail)
            }
        }

        const val NO_KEY = "API key not found"
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val SOCKET_TIMEOUT_MS = 300_000L
        private const val DONE = "[DONE]"
        private const val LENGTH = "length"
        private fun schemaHint(output: OutputSpec.Json): String = "\n\nReply only with a valid JSON object, " +
            "with no text before or after it, that follows this JSON Schema:\n" +
            output.schema
        private fun effort(effort: Effort) = when (effort) {
            Effort.LOW -> "low"
            Effort.MEDIUM -> "medium"
            Effort.HIGH -> "high"
        }

        /**
         * Converts the usage object; for example 1000 prompt tokens with 600 cached reads and no
         * writes gives 400 input tokens and 600 cache reads.
         */
        private fun usage(usage: JsonObject): Usage {
            val prompt = usage.long("prompt_tokens")
            val details = usage["prompt_tokens_details"] as? JsonObject
            // Cache reads and writes are reported separately, so they are
            // taken out of the input count.
            val cacheReads = details?.long("cached_tokens") ?: 0L
            // The result is held at zero or above in case cache counts exceed the prompt count.
            val cacheWrites = details?.long("cache_write_tokens") ?: 0L
            return Usage(
                (prompt - cacheReads - cacheWrites).coerceAtLeast(0),
                usage.long("completion_tokens"),
                cacheReads,
                cacheWrites,
            )
        }

        /**
         * Error frames arrive inside a stream whose HTTP status was already a
         * success.
         */
        private fun streamError(error: JsonObject): LlmError {
            val message = error.string("message") ?: "error"
            val kind = error.string("type") ?: error.string("code")
            // Only server_error or internal_error count as temporary, yet read() marks every
            // stream error frame as not retryable.
            return if (kind == "server_error" || kind == "internal_error") {
                LlmError.Temporary(message)
            } else {
                LlmError.Rejected(message)
            }
        }

        /**
         * Only string primitives are returned; numbers, booleans, null or missing keys give null.
         */
        private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull

        /**
         * A missing or non-numeric value counts as zero.
         */
        private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

        private const val RETRIES = 1
        private const val RETRY_DELAY_MS = 2_000L
    }
}
