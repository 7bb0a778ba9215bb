/*
 * Stand-in for the AI providers' servers, which can't be reached here: a small HTTP server on
 * loopback that speaks the parts of the Anthropic Messages API (streamed, and the model list) and of
 * the OpenAI-compatible API (chat completions, streamed and not, and the model list) that
 * AnthropicProvider and OpenAiCompatibleProvider call. It is no language model: each answer is
 * drawn from the request's last user message, and a request that names a JSON schema gets a small
 * instance of it filled from that message. Keys and a per-key rate limit are enforced as settings
 * say. Point the program at it: -Daparte.anthropic.url=http://127.0.0.1:<port> for Anthropic, an
 * OpenAI-compatible connection's base URL http://127.0.0.1:<port>/v1.
 */
package localai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * [keys]: the accepted API keys, or empty to accept any non-blank key. [perMinute]: requests one
 * key may make in a minute, or 0 for no limit.
 */
class LocalAiServer(
    port: Int = 0,
    private val keys: Set<String> = emptySet(),
    private val perMinute: Int = 0,
    private val models: List<String> = listOf("local-model"),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val calls = mutableMapOf<String, MutableList<Long>>()
    private var next = 0L

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val anthropic = exchange.requestHeaders.containsKey("anthropic-version")
        val key = exchange.requestHeaders.getFirst("x-api-key")
            ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val refusal = when {
            key.isNullOrBlank() || keys.isNotEmpty() && key !in keys -> 401 to "Invalid API key"
            wait(key) > 0 -> 429 to "Rate limit of $perMinute requests per minute reached"
            else -> null
        }
        if (refusal != null) {
            if (refusal.first == 429) exchange.responseHeaders.add("retry-after", wait(key!!).toString())
            return error(exchange, anthropic, refusal.first, refusal.second)
        }
        when {
            exchange.requestMethod == "GET" && path.endsWith("/models") -> send(exchange, 200, if (anthropic) anthropicModels() else openAiModels())
            exchange.requestMethod == "POST" && path.endsWith("/messages") -> messages(exchange, body(exchange))
            exchange.requestMethod == "POST" && path.endsWith("/chat/completions") -> completions(exchange, body(exchange))
            else -> error(exchange, anthropic, 404, "No route for ${exchange.requestMethod} $path")
        }
    }

    /** Seconds until [key] may call again, counting this call when it may call now (0). */
    @Synchronized
    private fun wait(key: String): Long {
        if (perMinute <= 0) return 0
        val now = System.currentTimeMillis()
        val recent = calls.getOrPut(key) { mutableListOf() }.apply { removeAll { now - it >= MINUTE } }
        if (recent.size >= perMinute) return (recent.first() + MINUTE - now + 999) / 1000
        recent += now
        return 0
    }

    @Synchronized
    private fun id() = ++next

    // ---- Anthropic ----------------------------------------------------------------------------

    private fun messages(exchange: HttpExchange, request: JsonObject) {
        val schema = (request["output_config"] as? JsonObject)?.obj("format")?.obj("schema")
            ?: (request["output_format"] as? JsonObject)?.obj("schema")
        val answer = answer(request.array("messages"), text(request["system"]), request.int("max_tokens"), schema)
        // A request without stream set to true gets a 400 here, whereas the Anthropic Messages API
        // also answers it with a single JSON message.
        if (request["stream"]?.jsonPrimitive?.contentOrNull != "true") return error(exchange, true, 400, "Only streamed messages are served")
        val model = request.string("model")
        val stream = stream(exchange)
        stream.event("message_start", buildJsonObject {
            put("type", "message_start")
            putJsonObject("message") {
                put("id", "msg_local_${id()}")
                put("type", "message")
                put("role", "assistant")
                put("model", model)
                putJsonArray("content") {}
                put("stop_reason", JsonNull)
                putJsonObject("usage") {
                    put("input_tokens", answer.inputTokens)
                    put("output_tokens", 0)
                    put("cache_read_input_tokens", 0)
                    put("cache_creation_input_tokens", 0)
                }
            }
        })
        // Only one text block, at index 0, is ever streamed, and any tools in the request are
        // ignored, whereas Anthropic can also stream tool_use blocks.
        stream.event("content_block_start", Json.parseToJsonElement("""{"type":"content_block_start","index":0,"content_block":{"type":"text","text":""}}"""))
        answer.pieces.forEach { piece ->
            stream.event("content_block_delta", buildJsonObject {
                put("type", "content_block_delta")
                put("index", 0)
                putJsonObject("delta") {
                    put("type", "text_delta")
                    put("text", piece)
                }
            })
        }
        stream.event("content_block_stop", Json.parseToJsonElement("""{"type":"content_block_stop","index":0}"""))
        stream.event("message_delta", buildJsonObject {
            put("type", "message_delta")
            putJsonObject("delta") { put("stop_reason", if (answer.cut) "max_tokens" else "end_turn") }
            putJsonObject("usage") {
                put("input_tokens", answer.inputTokens)
                // The output count is the number of word pieces, not tokens from a tokenizer.
                put("output_tokens", answer.pieces.size)
            }
        })
        stream.event("message_stop", Json.parseToJsonElement("""{"type":"message_stop"}"""))
    }

    private fun anthropicModels() = buildJsonObject {
        putJsonArray("data") {
            models.forEach { model ->
                add(buildJsonObject {
                    put("type", "model")
                    put("id", model)
                    put("display_name", model)
                    put("created_at", "2026-01-01T00:00:00Z")
                })
            }
        }
        put("has_more", false)
        // Paging parameters are ignored, and has_more is always false, whereas Anthropic's model
        // list pages with limit and cursor ids.
        put("first_id", models.firstOrNull())
        put("last_id", models.lastOrNull())
    }

    // ---- OpenAI-compatible --------------------------------------------------------------------

    private fun completions(exchange: HttpExchange, request: JsonObject) {
        val messages = request.array("messages")
        val schema = request.obj("response_format")?.obj("json_schema")?.obj("schema")
        val system = messages.filter { it.jsonObject.string("role") == "system" }.joinToString("\n") { text(it.jsonObject["content"]) }
        val answer = answer(messages, system, request.int("max_completion_tokens") ?: request.int("max_tokens"), schema)
        val model = request.string("model")
        val id = "chatcmpl-local-${id()}"
        val finish = if (answer.cut) "length" else "stop"
        val usage = buildJsonObject {
            put("prompt_tokens", answer.inputTokens)
            put("completion_tokens", answer.pieces.size)
            put("total_tokens", answer.inputTokens + answer.pieces.size)
        }
        if (request["stream"]?.jsonPrimitive?.contentOrNull != "true") {
            return send(exchange, 200, buildJsonObject {
                put("id", id)
                put("object", "chat.completion")
                put("model", model)
                // One choice is always returned, whatever `n` the request asks for, whereas OpenAI
                // returns n choices.
                putJsonArray("choices") {
                    add(buildJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant")
                            put("content", answer.pieces.joinToString(""))
                        }
                        put("finish_reason", finish)
                    })
                }
                put("usage", usage)
            })
        }
        val stream = stream(exchange)
        fun chunk(delta: JsonObject, reason: String?) = stream.data(buildJsonObject {
            put("id", id)
            put("object", "chat.completion.chunk")
            put("model", model)
            putJsonArray("choices") {
                add(buildJsonObject {
                    put("index", 0)
                    put("delta", delta)
                    put("finish_reason", reason)
                })
            }
        }.toString())
        // No opening chunk carries the assistant role, whereas OpenAI's first streamed delta
        // carries "role": "assistant".
        answer.pieces.forEach { chunk(buildJsonObject { put("content", it) }, null) }
        chunk(JsonObject(emptyMap()), finish)
        if ((request["stream_options"] as? JsonObject)?.get("include_usage")?.jsonPrimitive?.contentOrNull == "true") {
            stream.data(buildJsonObject {
                put("id", id)
                put("object", "chat.completion.chunk")
                putJsonArray("choices") {}
                put("usage", usage)
            }.toString())
        }
        stream.data("[DONE]")
    }

    private fun openAiModels() = buildJsonObject {
        put("object", "list")
        putJsonArray("data") {
            models.forEach { model ->
                add(buildJsonObject {
                    put("id", model)
                    put("object", "model")
                    put("owned_by", "local")
                })
            }
        }
    }

    // ---- Answers ------------------------------------------------------------------------------

    /** What is sent back: the pieces streamed one by one, whether the token limit cut it, and the input size. */
    private class Answer(val pieces: List<String>, val cut: Boolean, val inputTokens: Int)

    /**
     * The answer to a request: with a [schema], or one named in the last user message, a small
     * instance of it; otherwise the last user message's words, up to [maxTokens] pieces.
     */
    private fun answer(messages: JsonArray, system: String, maxTokens: Int?, schema: JsonObject?): Answer {
        val all = messages.map { text(it.jsonObject["content"]) }
        val last = messages.lastOrNull { it.jsonObject.string("role") == "user" }?.let { text(it.jsonObject["content"]) }.orEmpty()
        val named = schema ?: named(last) ?: named(system)
        val words = last.split(Regex("\\s+")).filter { it.isNotBlank() }
        val full = if (named != null) instance(named, Words(words)).toString() else words.take(ANSWER_WORDS).joinToString(" ").ifEmpty { "(empty message)" }
        // One piece per word, with the space before it, so the pieces join back into the text.
        val pieces = Regex("\\s*\\S+").findAll(full).map { it.value }.toList()
        val limit = maxTokens ?: Int.MAX_VALUE
        /**
         * Input tokens are estimated as the characters of the system prompt and every message
         * divided by four, rounded up, not counted by the provider's tokenizer; for example, 10
         * characters give (10 + 3) / 4 = 3.
         */
        val inputTokens = (system.length + all.sumOf { it.length } + 3) / 4
        return Answer(pieces.take(limit), pieces.size > limit, inputTokens)
    }

    /** A JSON schema written into a prompt after "JSON Schema:", as providers do for models without structured output. */
    private fun named(text: String): JsonObject? {
        val at = text.indexOf("JSON Schema:")
        if (at < 0) return null
        val start = text.indexOf('{', at)
        if (start < 0) return null
        var depth = 0
        for (i in start until text.length) {
            if (text[i] == '{') depth++
            if (text[i] == '}' && --depth == 0) return runCatching { Json.parseToJsonElement(text.substring(start, i + 1)).jsonObject }.getOrNull()
        }
        return null
    }

    /** The words of the last user message, handed out in turn to the strings of an instance. */
    private class Words(private val words: List<String>) {
        private var at = 0

        fun next(count: Int = 3): String {
            if (words.isEmpty()) return "text"
            return (0 until count).joinToString(" ") { words[(at++) % words.size] }
        }

        val size: Int get() = words.size
    }

    private fun instance(schema: JsonObject, words: Words): JsonElement {
        (schema["enum"] as? JsonArray)?.firstOrNull()?.let { return it }
        (schema["const"])?.let { return it }
        (schema["anyOf"] as? JsonArray ?: schema["oneOf"] as? JsonArray)?.firstOrNull { it.jsonObject.string("type") != "null" }
            ?.let { return instance(it.jsonObject, words) }
        val type = when (val t = schema["type"]) {
            is JsonArray -> t.map { it.jsonPrimitive.content }.firstOrNull { it != "null" }
            is JsonPrimitive -> t.content
            else -> if (schema.containsKey("properties")) "object" else "string"
        }
        return when (type) {
            "object" -> buildJsonObject {
                schema.obj("properties")?.forEach { (name, property) -> put(name, instance(property.jsonObject, words)) }
            }
            "array" -> buildJsonArray {
                val item = schema.obj("items") ?: JsonObject(emptyMap())
                repeat(maxOf(1, schema.int("minItems") ?: 1)) { add(instance(item, words)) }
            }
            "integer", "number" -> JsonPrimitive(maxOf(schema.int("minimum") ?: 0, minOf(words.size, schema.int("maximum") ?: Int.MAX_VALUE)))
            "boolean" -> JsonPrimitive(words.size > 0)
            else -> JsonPrimitive(words.next())
        }
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private fun body(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject

    private fun send(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(exchange: HttpExchange, anthropic: Boolean, status: Int, message: String) {
        val type = when (status) {
            401 -> if (anthropic) "authentication_error" else "invalid_api_key"
            429 -> if (anthropic) "rate_limit_error" else "rate_limit_exceeded"
            404 -> "not_found_error"
            else -> "invalid_request_error"
        }
        send(exchange, status, buildJsonObject {
            if (anthropic) put("type", "error")
            putJsonObject("error") {
                put("type", type)
                put("message", message)
                if (!anthropic) put("code", type)
            }
        })
    }

    /** A server-sent event stream, flushed after every event. */
    private class Stream(private val exchange: HttpExchange) {
        fun event(name: String, data: JsonElement) = write("event: $name\ndata: $data\n\n")

        fun data(data: String) = write("data: $data\n\n")

        private fun write(text: String) {
            exchange.responseBody.write(text.encodeToByteArray())
            exchange.responseBody.flush()
        }
    }

    private fun stream(exchange: HttpExchange): Stream {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        return Stream(exchange)
    }

    private companion object {
        /** The longest plain answer, in words. */
        const val ANSWER_WORDS = 60
        const val MINUTE = 60_000L

        /** The text of a message's content or a system prompt: a string or a list of text blocks. */
        fun text(content: JsonElement?): String = when (content) {
            is JsonPrimitive -> content.contentOrNull.orEmpty()
            is JsonArray -> content.mapNotNull { (it as? JsonObject)?.string("text") }.joinToString("\n")
            else -> ""
        }

        fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

        fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull

        fun JsonObject.obj(key: String) = this[key] as? JsonObject

        fun JsonObject.array(key: String) = this[key] as? JsonArray ?: JsonArray(emptyList())
    }
}

/** Starts the server: `--port 8765 --keys key1,key2 --per-minute 30 --models local-model`. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).filter { it.size == 2 }.associate { (name, value) -> name.removePrefix("--") to value }
    val server = LocalAiServer(
        port = options["port"]?.toInt() ?: 8765,
        keys = options["keys"]?.split(',')?.filter { it.isNotBlank() }?.toSet().orEmpty(),
        perMinute = options["per-minute"]?.toInt() ?: 0,
        models = options["models"]?.split(',')?.filter { it.isNotBlank() } ?: listOf("local-model"),
    )
    println("Local AI server on http://127.0.0.1:${server.port} (Anthropic) and http://127.0.0.1:${server.port}/v1 (OpenAI-compatible)")
}
