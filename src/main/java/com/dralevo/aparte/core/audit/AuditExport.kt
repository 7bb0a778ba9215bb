/*
 * Turns stored audit entries into export files: paged entries become JSON-lines text, and recorded
 * HTTP exchanges become a HAR archive. build calls all to gather visible entries oldest first,
 * then passes them to jsonl, or fetches the network entries' HTTP calls and passes those to har.
 * Both renderers look up each blob hash through store.body once and share the body helper rules,
 * where a missing text becomes an erased marker. The JSON field order follows the builder calls,
 * and detail, redaction and injection maps are written with sorted keys.
 */
package com.dralevo.aparte.core.audit

import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Renders the audit store as portable files.
 *
 * **JSON-lines, one entry per line**, every field present, grep-friendly.
 *
 * **HAR** is for [HttpCall]s. It is the standard browser archive, so the
 * recorded exchanges can be opened in browser developer tools.
 */
public class AuditExport(
    private val store: AuditStore,
    private val version: String = "",
) {
    /** Every entry [since] a cut-off, oldest first, rendered in each of [formats]. */
    public suspend fun build(
        since: Long = 0,
        formats: Set<ExportFormat> = ExportFormat.entries.toSet(),
    ): AuditExportFiles {
        val entries = all(since)
        // A LinkedHashMap keeps the files in the order they are added, JSON-lines first, then HAR.
        val files = LinkedHashMap<String, String>()
        var requests = 0

        if (ExportFormat.JSONL in formats) {
            files[ExportFormat.JSONL.file] = jsonl(entries)
        }
        if (ExportFormat.HAR in formats) {
            // Network entries without a stored HttpCall are dropped by mapNotNull, so requests
            // counts only recorded calls, and it counts them before har drops browser-direction
            // ones.
            val calls =
                entries
                    .filter { it.category == AuditCategory.NETWORK }
                    .mapNotNull { store.http(it.id) }
            requests = calls.size
            files[ExportFormat.HAR.file] = har(calls)
        }
        return AuditExportFiles(files, entries.size, requests)
    }

    /**
     * Every **visible** entry [since] a cut-off, paged. Entries that
     * [AuditHidden] hides are left out.
     */
    public suspend fun all(since: Long = 0): List<AuditEntry> {
        val out = ArrayList<AuditEntry>()
        // Null on the first request means no upper bound; each later page asks for ids before the
        // last id of the previous page.
        var before: Long? = null
        do {
            val page = store.entries(since = since, before = before, limit = PAGE)
            out += page
            before = page.lastOrNull()?.id
        } while (page.size >= PAGE)
        // Hidden entries are filtered only after paging, so they still count toward each page's
        // size; the final sort by id puts the result oldest first whatever order the store
        // returns.
        return out.filterNot { AuditHidden.hidden(it) }.sortedBy { it.id }
    }

    /**
     * JSON-lines: one line per entry, every field present. AI and HTTP calls
     * both carry their blobs by hash and by inline text.
     */
    public suspend fun jsonl(entries: List<AuditEntry>): String =
        buildString {
            for (entry in entries) {
                // Only AI entries look up an AiCall and only network entries look up an HttpCall,
                // so each line carries at most one of the two.
                val ai = if (entry.category == AuditCategory.AI) store.ai(entry.id) else null
                val http = if (entry.category == AuditCategory.NETWORK) store.http(entry.id) else null

                // Prompt part blobs, the AI response blob and both HTTP blobs are collected, and
                // distinct makes a hash shared by several of them cost one store.body lookup.
                val hashes =
                    buildList {
                        ai?.parts?.mapNotNull { it.blob }?.let(::addAll)
                        ai?.responseBlob?.let(::add)
                        http?.requestBlob?.let(::add)
                        http?.responseBlob?.let(::add)
                    }.distinct()
                // A blob without text is marked `erased` in the output.
                val texts = hashes.associateWith { store.body(it) }

                // encodeDefaults is set on this Json; each object goes out compact, so one entry
                // stays on one line.
                append(json.encodeToString(JsonObject.serializer(), line(entry, ai, http, texts)))
                append('\n')
            }
        }

    private fun line(
        entry: AuditEntry,
        ai: AiCall?,
        http: HttpCall?,
        texts: Map<String, String?>,
    ): JsonObject =
        buildJsonObject {
            put("id", entry.id)
            put("at", iso(entry.at))
            put("category", entry.category.key)
            put("action", entry.action)
            put("summary", entry.summary)
            // Sorting the detail keys keeps the output stable between exports, whatever order the
            // map holds them in.
            putJsonObject("detail") { entry.detail.toSortedMap().forEach { (k, v) -> put(k, v) } }
            // Null trace and source are left out rather than written as JSON null.
            entry.trace?.let { put("trace", it) }
            entry.source?.let { put("source", it) }
            put("hash", entry.hash)

            ai?.let { put("ai", ai(it, texts)) }
            http?.let { put("http", http(it, texts)) }
        }

    private fun ai(
        call: AiCall,
        texts: Map<String, String?>,
    ): JsonObject =
        buildJsonObject {
            put("function", call.function)
            put("title", call.title)
            put("trigger", call.trigger.key)
            call.setting?.let { put("setting", it) }
            put("provider", call.provider)
            put("connection", call.connection)
            put("model", call.model)
            call.effort?.let { put("effort", it) }
            put("format", call.format)
            put("status", call.status.key)
            call.error?.let { put("error", it) }
            put("duration_ms", call.durationMs)
            call.inputTokens?.let { put("input_tokens", it) }
            call.outputTokens?.let { put("output_tokens", it) }
            call.cacheReadTokens?.let { put("cache_read_tokens", it) }
            call.cacheWriteTokens?.let { put("cache_write_tokens", it) }
            // Micro-dollars become dollars as a double, e.g. 2_500 micros / 1_000_000.0 gives
            // 0.0025.
            call.costMicros?.let { put("cost_usd", it / MICROS) }
            call.promptId?.let { put("prompt_id", it) }
            call.promptVersion?.let { put("prompt_version", it) }

            // Redactions are written under "hidden" and injections under "neutralized", both with
            // sorted keys.
            putJsonObject("hidden") { call.redactions.toSortedMap().forEach { (k, v) -> put(k, v) } }
            putJsonObject("neutralized") { call.injections.toSortedMap().forEach { (k, v) -> put(k, v) } }
            put("chars_sent", call.charsSent)

            putJsonArray("parts") {
                for (part in call.parts) {
                    add(
                        buildJsonObject {
                            put("role", part.role.key)
                            put("kind", part.kind.key)
                            put("label", part.label)
                            part.origin?.let { put("origin", it) }
                            put("chars", part.chars)
                            // Each part gets its blob fields written into its own object, so a
                            // part with no blob has no sha256, text or erased key.
                            body(this, part.blob, texts)
                        },
                    )
                }
            }
            putJsonObject("response") { body(this, call.responseBlob, texts) }
        }

    private fun http(
        call: HttpCall,
        texts: Map<String, String?>,
    ): JsonObject =
        buildJsonObject {
            put("method", call.method)
            put("url", url(call))
            put("purpose", call.purpose)
            put("direction", call.direction.key)
            call.status?.let { put("status", it) }
            call.error?.let { put("error", it) }
            put("attempt", call.attempt)
            put("duration_ms", call.durationMs)
            put("request_headers", headers(call.requestHeaders))
            put("response_headers", headers(call.responseHeaders))
            put("request_bytes", call.requestBytes)
            put("response_bytes", call.responseBytes)
            putJsonObject("request") { body(this, call.requestBlob, texts) }
            putJsonObject("response") { body(this, call.responseBlob, texts) }
        }

    /**
     * Writes the blob hash as sha256 plus either its text or erased=true; a null blob adds
     * nothing, so the enclosing object stays empty.
     */
    private fun body(
        builder: JsonObjectBuilder,
        blob: String?,
        texts: Map<String, String?>,
    ) {
        if (blob == null) return
        builder.put("sha256", blob)
        // A hash missing from texts reads as null, just like a blob whose body came back null, and
        // both are marked erased.
        val text = texts[blob]
        if (text != null) {
            builder.put("text", text)
        } else {
            builder.put("erased", true)
        }
    }

    /**
     * HAR 1.2 over the HTTP calls: one entry per call, browser-direction
     * calls left out, oldest first.
     */
    public suspend fun har(calls: List<HttpCall>): String {
        // Bodies are fetched for every call passed in, including browser-direction ones that the
        // entries filter drops below.
        val texts =
            calls
                .flatMap { listOfNotNull(it.requestBlob, it.responseBlob) }
                .distinct()
                .associateWith { store.body(it) }

        val log =
            buildJsonObject {
                put("version", "1.2")
                putJsonObject("creator") {
                    put("name", "Aparte")
                    put("version", version)
                }
                putJsonArray("entries") {
                    calls
                        .filter { it.direction != Direction.BROWSER }
                        .sortedBy { it.entry.at }
                        .forEach { add(entry(it, texts)) }
                }
            }
        // The HAR is pretty-printed, unlike the one-line-per-entry JSON-lines output.
        return pretty.encodeToString(JsonObject.serializer(), log)
    }

    private fun entry(
        call: HttpCall,
        texts: Map<String, String?>,
    ): JsonObject {
        // sent and received are null when there is no blob or no stored text, which leaves out
        // postData and content text.
        val sent = call.requestBlob?.let(texts::get)
        val received = call.responseBlob?.let(texts::get)
        return buildJsonObject {
            // The start time is the entry time minus the duration, e.g. at 10_000 ms with a 250 ms
            // call gives 9_750.
            put("startedDateTime", iso(call.entry.at - call.durationMs))
            put("time", call.durationMs)

            putJsonObject("request") {
                put("method", call.method)
                put("url", url(call))
                put("httpVersion", "HTTP/1.1")
                put("cookies", JsonArray(emptyList()))
                put("headers", harHeaders(call.requestHeaders))
                put("queryString", query(call.query))
                sent?.let {
                    putJsonObject("postData") {
                        put("mimeType", type(call.requestHeaders))
                        put("text", it)
                    }
                }
                // In HAR, -1 means the header size is not known.
                put("headersSize", -1)
                put("bodySize", call.requestBytes)
            }

            putJsonObject("response") {
                // A call that got no status is written as 0, and its error text, if any, fills
                // statusText.
                put("status", call.status ?: 0)
                put("statusText", call.error ?: "")
                put("httpVersion", "HTTP/1.1")
                put("cookies", JsonArray(emptyList()))
                put("headers", harHeaders(call.responseHeaders))
                putJsonObject("content") {
                    put("size", call.responseBytes)
                    put("mimeType", type(call.responseHeaders))
                    received?.let { put("text", it) }
                }
                // The redirect target is the first Location response header, matched ignoring
                // case, or empty if there is none.
                put("redirectURL", call.responseHeaders.firstOrNull { it.first.equals("Location", true) }?.second ?: "")
                put("headersSize", -1)
                put("bodySize", call.responseBytes)
            }

            put("cache", JsonObject(emptyMap()))
            // Only the total duration is known, so all of it goes to wait and send and receive
            // stay 0.
            putJsonObject("timings") {
                put("send", 0)
                put("wait", call.durationMs)
                put("receive", 0)
            }
            // The comment joins the audit entry id and the call's purpose so an archive entry can
            // be traced back to its audit line.
            put("comment", "aparte:${call.entry.id} ${call.purpose}")
        }
    }

    /**
     * Each header becomes a two-element [name, value] array, which keeps the order and any
     * repeated names.
     */
    private fun headers(list: List<Pair<String, String>>): JsonArray =
        buildJsonArray {
            for ((name, value) in list) add(JsonArray(listOf(JsonPrimitive(name), JsonPrimitive(value))))
        }

    private fun harHeaders(list: List<Pair<String, String>>): JsonArray =
        buildJsonArray {
            for ((name, value) in list) {
                add(
                    buildJsonObject {
                        put("name", name)
                        put("value", value)
                    },
                )
            }
        }

    /**
     * Splits the raw query on '&' with no percent-decoding, e.g. "a=1&b&&c=" gives a=1, b="" and
     * c="", and the empty piece is skipped.
     */
    private fun query(raw: String): JsonArray =
        buildJsonArray {
            raw.split('&').filter { it.isNotEmpty() }.forEach { pair ->
                add(
                    buildJsonObject {
                        put("name", pair.substringBefore('='))
                        // A pair without '=' gets an empty value, and only the first '=' splits
                        // name from value.
                        put("value", pair.substringAfter('=', ""))
                    },
                )
            }
        }

    /**
     * Takes the first Content-Type header, matched ignoring case, or an empty string when there is
     * none.
     */
    private fun type(headers: List<Pair<String, String>>): String = headers.firstOrNull { it.first.equals("Content-Type", true) }?.second ?: ""

    private fun url(call: HttpCall): String = "${call.scheme}://${call.host}${call.path}" + if (call.query.isEmpty()) "" else "?${call.query}"

    public companion object {
        public const val ACTION_EXPORTED: String = "exported"
        /**
         * PAGE is a Long because it is passed as the store's limit, and the loop in all compares
         * the page size against it.
         */
        private const val PAGE = 500L
        private const val MICROS = 1_000_000.0

        /**
         * The compact json writes JSON-lines and pretty writes HAR.
         */
        private val json: Json = Json { encodeDefaults = true }
        private val pretty: Json = Json { prettyPrint = true }

        /**
         * kotlin.time.Instant prints ISO-8601 in UTC, which both formats use for their timestamps.
         */
        public fun iso(epochMs: Long): String =
            Instant.fromEpochMilliseconds(epochMs).toString()
    }
}
