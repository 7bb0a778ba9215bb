/*
 * Wraps a Ktor client so each request is checked against the audit log's host allowlist and, when
 * network events are recorded, written to that log as an AuditEvent. The Send hook runs first: it
 * stamps the start time and any coroutine trace id into the request's attributes, rejects blocked
 * hosts, and records failed exchanges through failure(). Responses that do arrive reach the
 * ResponseObserver, which calls success(); success() reads the same attributes back to compute
 * duration and trace. success() and failure() share event(), text(), contentType() and pairs() to
 * build matching records.
 */
package com.dralevo.aparte.core.audit

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.util.AttributeKey
import io.ktor.util.date.getTimeMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext

/**
 * Routes every outbound HTTP exchange through the audit log and enforces the egress allowlist.
 *
 * [client] installs two plugins on the Ktor client: requests to a host that is not allowlisted
 * are recorded as blocked and fail with [BlockedHostException], and every other exchange is
 * recorded when the audit log records network events.
 */
object AuditHttp {
    /**
     * Attribute keys that carry the trace id and start time from the Send hook to success(), which
     * only sees the finished call.
     */
    private val TRACE = AttributeKey<String>("AparteAuditTrace")
    private val STARTED = AttributeKey<Long>("AparteAuditStarted")

    /**
     * Builds an HTTP client whose traffic is allowlisted and recorded.
     *
     * @param purpose What this client exists for; stored with every recorded request.
     * @param binary When true, request and response bodies are not decoded into the audit log;
     *   only their sizes are kept.
     */
    fun client(
        engine: HttpClientEngine,
        audit: AuditLog,
        purpose: String,
        binary: Boolean = false,
        block: HttpClientConfig<*>.() -> Unit = {},
    ): HttpClient =
        HttpClient(engine) {
            // The caller's configuration runs first, so the audit plugins are installed after
            // whatever it installs.
            block()
            audited(audit, purpose, binary)
        }

    fun HttpClientConfig<*>.audited(audit: AuditLog, purpose: String, binary: Boolean = false) {
        install(
            createClientPlugin("AparteAudit") {
                on(Send) { request ->
                    val started = getTimeMillis()
                    // With no AuditTrace in the coroutine context, trace is null, the TRACE
                    // attribute is left unset and the recorded event has no trace.
                    val trace = currentCoroutineContext()[AuditTrace.Key]?.id
                    request.attributes.put(STARTED, started)
                    trace?.let { request.attributes.put(TRACE, it) }

                    val host = request.url.host
                    // Blocked hosts are recorded whether or not network recording is on, and the
                    // exception stops the request before proceed() is reached.
                    if (!audit.allows(host)) {
                        audit.record(AuditDestinations.blocked(host, purpose, trace))
                        throw BlockedHostException(host)
                    }

                    try {
                        proceed(request)
                    } catch (failure: Throwable) {
                        // A cancelled flight is noise; everything else is a fact about
                        // where data was meant to go.
                        if (failure !is CancellationException && audit.records(AuditCategory.NETWORK)) {
                            audit.record(
                                failure(
                                    request = request,
                                    started = started,
                                    trace = trace,
                                    purpose = purpose,
                                    error = failure,
                                ),
                            )
                        }
                        // The original failure is rethrown unchanged, so callers see the same
                        // error with or without auditing.
                        throw failure
                    }
                }
            },
        )

        // Every response that arrives is recorded here, whatever its status; only exchanges that
        // throw go through failure().
        install(ResponseObserver) {
            onResponse { response ->
                if (audit.records(AuditCategory.NETWORK)) {
                    // Binary clients skip decoding, and a body that fails to read is recorded as
                    // null rather than failing the response.
                    val body = if (binary) null else runCatching { response.bodyAsText() }.getOrNull()
                    audit.record(success(response, body, purpose, binary))
                }
            }
        }
    }

    internal fun success(
        response: HttpResponse,
        body: String?,
        purpose: String,
        binary: Boolean,
    ): AuditEvent {
        val request = response.call.request
        // Falls back to the response's request time when the Send hook left no start stamp.
        val started = request.attributes.getOrNull(STARTED) ?: response.requestTime.timestamp
        val url = request.url
        val sent = text(request.content)
        // Prefers the declared length, then the UTF-8 size of the decoded text, else 0; text
        // "héllo" with no declared length counts 6 bytes.
        val sentBytes = request.content.contentLength ?: sent?.encodeToByteArray()?.size?.toLong() ?: 0L
        // A missing or non-numeric Content-Length falls through to the decoded body's size, so a
        // binary response without the header counts 0.
        val receivedBytes = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
            ?: body?.encodeToByteArray()?.size?.toLong()
            ?: 0L

        // For binary clients the byte counts are still derived from the request text, but the body
        // itself is dropped.
        return event(
            url = url,
            method = request.method.value,
            purpose = purpose,
            trace = request.attributes.getOrNull(TRACE),
            http = HttpRecord(
                method = request.method.value,
                scheme = url.protocol.name,
                host = url.host,
                path = url.encodedPath,
                query = url.encodedQuery,
                purpose = purpose,
                requestHeaders = pairs(request.headers) + contentType(request.content),
                responseHeaders = pairs(response.headers),
                status = response.status.value,
                requestBody = if (binary) null else sent,
                responseBody = body,
                requestBytes = sentBytes,
                responseBytes = receivedBytes,
                durationMs = getTimeMillis() - started,
                error = null,
            ),
        )
    }

    /**
     * No response exists here, so URL and headers are built from the request builder.
     */
    internal fun failure(
        request: HttpRequestBuilder,
        started: Long,
        trace: String?,
        purpose: String,
        error: Throwable,
    ): AuditEvent {
        val url = request.url.build()
        // A body that is not OutgoingContent leaves no text, no content type and a request size of
        // 0.
        val outbound = request.body as? OutgoingContent
        val sent = outbound?.let(::text)
        // The error becomes the exception's simple class name plus ": message" when a message
        // exists, for example "IOException: reset", or just "IOException".
        return event(
            url = url,
            method = request.method.value,
            purpose = purpose,
            trace = trace,
            http = HttpRecord(
                method = request.method.value,
                scheme = url.protocol.name,
                host = url.host,
                path = url.encodedPath,
                query = url.encodedQuery,
                purpose = purpose,
                requestHeaders = pairs(request.headers.build()) + outbound?.let(::contentType).orEmpty(),
                responseHeaders = emptyList(),
                status = null,
                requestBody = sent,
                responseBody = null,
                requestBytes = outbound?.contentLength ?: sent?.encodeToByteArray()?.size?.toLong() ?: 0L,
                responseBytes = 0L,
                durationMs = getTimeMillis() - started,
                error = "${error::class.simpleName}${error.message?.let { ": $it" }.orEmpty()}",
            ),
        )
    }

    /**
     * Both paths produce a NETWORK event with action "request" and a summary such as "GET
     * example.com".
     */
    private fun event(
        url: Url,
        method: String,
        purpose: String,
        trace: String?,
        http: HttpRecord,
    ) = AuditEvent(
        category = AuditCategory.NETWORK,
        action = "request",
        summary = "$method ${url.host}",
        detail = mapOf("purpose" to purpose),
        trace = trace,
        http = http,
    )

    /**
     * Only text and byte-array bodies are captured; byte arrays are decoded as UTF-8 and any other
     * content kind yields null.
     */
    private fun text(content: OutgoingContent): String? =
        when (content) {
            is TextContent -> content.text
            is OutgoingContent.ByteArrayContent -> content.bytes().decodeToString()
            else -> null
        }

    /**
     * Gives a single Content-Type pair from the content's own type, or an empty list when it has
     * none.
     */
    private fun contentType(content: OutgoingContent): List<Pair<String, String>> =
        content.contentType?.let { listOf(HttpHeaders.ContentType to it.toString()) }.orEmpty()

    /**
     * Multi-valued headers become one pair per value, so Accept with two values yields two pairs.
     */
    private fun pairs(headers: Headers): List<Pair<String, String>> =
        headers.entries().flatMap { (name, values) -> values.map { name to it } }

    /**
     * Same value that event() writes as the action.
     */
    const val ACTION_REQUEST = "request"
}
