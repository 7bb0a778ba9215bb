package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.audit.AuditLog
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loopback redirect: binds an ephemeral port on 127.0.0.1 for the authorization to return to. Port 0 lets the OS pick
 * the port.
 */
class LoopbackAuthorization(
    private val openUrl: (String) -> Unit,
    private val onReturn: () -> Unit = {},
    private val audit: AuditLog = AuditLog.Off,
) : AuthorizationBrowser {

    // Binding the socket blocks, so it runs on the IO dispatcher.
    override suspend fun start(page: ReturnPage): AuthorizationSession = withContext(Dispatchers.IO) {
        val server = ServerSocket(0, BACKLOG, InetAddress.getByName(HOST)).apply { soTimeout = POLL_MS }
        // The OS-chosen port is known only after binding, so the audit follows it.
        audit.record(LoopbackAudit.event("open", server.localPort))
        LoopbackSession(server, page, openUrl, onReturn, audit)
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val PATH = "/callback"

        private const val BACKLOG = 8

        /** Socket timeout of the loopback server, in milliseconds. */
        private const val POLL_MS = 250
    }
}
