package com.dralevo.aparte.ai.llm.anthropic

import com.anthropic.core.http.Headers
import com.anthropic.core.http.HttpResponse
import com.anthropic.core.http.Interceptor
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditDestinations
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditHttp
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.BlockedHostException
import com.dralevo.aparte.core.audit.HttpRecord
import com.dralevo.aparte.core.secrets.SecretStore
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Anthropic SDK's HTTP client, allowlisted and recorded by the audit log as [AuditHttp] does
 * for ktor clients. The SDK makes its calls on the caller's thread, so the caller's trace id rides
 * in [trace] while a call is made.
 */
object AuditedAnthropicHttp {
    const val PURPOSE = "anthropic"

    /** The audit trace of the call being made on this thread, if any. */
    val trace = ThreadLocal<String?>()

    /** An [AnthropicProvider] whose clients go through [audit], to [url] for a connection with no base URL of its own. */
    fun provider(secrets: SecretStore, audit: AuditLog, url: String? = null): AnthropicProvider =
        AnthropicProvider(secrets) { key, baseUrl ->
            AnthropicProvider.defaultClient(key, baseUrl.orEmpty().ifBlank { url }).withOptions { it.addInterceptor(interceptor(audit)) }
        }

    fun interceptor(audit: AuditLog): Interceptor = Interceptor.syncOnly { next, request, options ->
        val trace = trace.get()
        val url = URI(request.url())
        val host = url.host.orEmpty()
        // The allowlist check runs first, so a blocked host is never contacted.
        if (!audit.allows(host)) {
            audit.record(AuditDestinations.blocked(host, PURPOSE, trace))
            throw BlockedHostException(host)
        }
        val started = System.currentTimeMillis()
        // Buffered, so the body can be read for the log and still be sent.
        val sending = request.buffered()
        val sent = sending.body().map { body -> ByteArrayOutputStream().also { body.writeTo(it) }.toString(Charsets.UTF_8) }.orElse(null)
        fun record(status: Int?, headers: Headers?, body: String?, error: String?) = audit.record(
            AuditEvent(
                category = AuditCategory.NETWORK,
                action = AuditHttp.ACTION_REQUEST,
                summary = "${request.method} $host",
                detail = mapOf("purpose" to PURPOSE),
                trace = trace,
                http = HttpRecord(
                    method = request.method.name,
                    scheme = url.scheme.orEmpty(),
                    host = host,
                    path = url.rawPath.orEmpty(),
                    query = url.rawQuery.orEmpty(),
                    purpose = PURPOSE,
                    requestHeaders = pairs(sending.headers),
                    responseHeaders = headers?.let(::pairs).orEmpty(),
                    status = status,
                    requestBody = sent,
                    responseBody = body,
                    requestBytes = sent?.encodeToByteArray()?.size?.toLong() ?: 0L,
                    responseBytes = body?.encodeToByteArray()?.size?.toLong() ?: 0L,
                    durationMs = System.currentTimeMillis() - started,
                    error = error,
                ),
            ),
        )
        val response = try {
            next.execute(sending, options)
        } catch (failure: Exception) {
            if (audit.records(AuditCategory.NETWORK)) {
                record(null, null, null, "${failure::class.simpleName}${failure.message?.let { ": $it" }.orEmpty()}")
            }
            throw failure
        }
        if (!audit.records(AuditCategory.NETWORK)) {
            response
        } else if (response.statusCode() !in 200..299) {
            // The SDK throws on an error status without closing the response, so that answer is recorded here.
            response.buffered().also { record(it.statusCode(), it.headers(), it.body().readBytes().toString(Charsets.UTF_8), null) }
        } else {
            // A streamed answer is recorded once the SDK has read it and closed the response.
            Recorded(response) { body -> record(response.statusCode(), response.headers(), body, null) }
        }
    }

    private fun pairs(headers: Headers): List<Pair<String, String>> =
        headers.names().flatMap { name -> headers.values(name).map { name to it } }

    /** Keeps a copy of the body as the SDK reads it, and hands it on when the response is closed. */
    private class Recorded(private val response: HttpResponse, private val done: (String) -> Unit) : HttpResponse by response {
        private val copy = ByteArrayOutputStream()
        private val closed = AtomicBoolean()
        private val body: InputStream by lazy {
            object : FilterInputStream(response.body()) {
                override fun read(): Int = super.read().also { if (it >= 0) copy.write(it) }

                override fun read(b: ByteArray, off: Int, len: Int): Int =
                    super.read(b, off, len).also { if (it > 0) copy.write(b, off, it) }
            }
        }

        override fun body(): InputStream = body

        override fun close() {
            response.close()
            if (closed.compareAndSet(false, true)) done(copy.toString(Charsets.UTF_8))
        }
    }
}
