package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.audit.AuditLog
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The loopback end of an authorization: the provider sends the browser back to [server] on
 * [LoopbackAuthorization.PATH] with the code, or with the error it declined with. A request to any
 * other path, or carrying another state, is answered and the wait goes on; the browser is left on
 * [page]'s done or failed message.
 */
internal class LoopbackSession(
    private val server: ServerSocket,
    private val page: ReturnPage,
    private val openUrl: (String) -> Unit,
    private val onReturn: () -> Unit,
    private val audit: AuditLog,
) : AuthorizationSession {

    private val port = server.localPort

    override val redirectUri: String = "http://${LoopbackAuthorization.HOST}:$port${LoopbackAuthorization.PATH}"

    override fun open(url: String) {
        audit.record(LoopbackAudit.browser(url))
        openUrl(url)
    }

    override suspend fun await(state: String, timeoutMs: Long): AuthorizationResult = withContext(Dispatchers.IO) {
        withTimeoutOrNull(timeoutMs) {
            var result: AuthorizationResult? = null
            while (result == null) {
                ensureActive()
                // accept gives up after the server's short socket timeout, so cancellation and the
                // time limit are seen between tries; a closed server means the flow was abandoned.
                val socket = try {
                    server.accept()
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: SocketException) {
                    return@withTimeoutOrNull AuthorizationResult.Failed(AccountError.CANCELLED.id)
                }
                result = try {
                    socket.use { answer(it, state) }
                } catch (_: SocketTimeoutException) {
                    null
                }
            }
            onReturn()
            result
        } ?: AuthorizationResult.TimedOut
    }

    override fun close() {
        if (server.isClosed) return
        server.close()
        audit.record(LoopbackAudit.event("close", port))
    }

    /** Reads one request and answers it; the result once the redirect for [state] came back. */
    private fun answer(socket: Socket, state: String): AuthorizationResult? {
        socket.soTimeout = READ_MS
        val line = socket.getInputStream().bufferedReader().readLine().orEmpty().split(' ')
        val method = line.getOrElse(0) { "" }
        val target = line.getOrElse(1) { "" }
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "")
        val params = query.split('&').filter { '=' in it }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('='))
        }
        val result = when {
            path != LoopbackAuthorization.PATH || params["state"] != state -> null
            params["code"] != null -> AuthorizationResult.Code(params.getValue("code"))
            else -> AuthorizationResult.Failed(params["error"] ?: AccountError.OTHER.id, params["error_description"])
        }
        val status = when {
            path != LoopbackAuthorization.PATH -> 404
            result == null -> 400
            else -> 200
        }
        audit.record(LoopbackAudit.received(method, port, path, query, status))
        val body = html(if (result is AuthorizationResult.Code) page.done else page.failed).encodeToByteArray()
        socket.getOutputStream().run {
            write(
                ("HTTP/1.1 $status ${if (status == 200) "OK" else "Not accepted"}\r\n" +
                    "Content-Type: text/html; charset=utf-8\r\nContent-Length: ${body.size}\r\n" +
                    "Connection: close\r\n\r\n").encodeToByteArray(),
            )
            write(body)
            flush()
        }
        return result
    }

    private fun html(message: String): String =
        "<!doctype html><html lang=\"${escape(page.language)}\"><head><meta charset=\"utf-8\">" +
            "<title>${escape(page.title)}</title></head><body><h1>${escape(page.title)}</h1>" +
            "<p>${escape(message)}</p></body></html>"

    private companion object {
        /** How long one request may take to arrive once the browser connected. */
        const val READ_MS = 5_000

        fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

        fun escape(text: String): String =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
