package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.Direction
import com.dralevo.aparte.core.audit.HttpRecord
import java.net.URI

/** How a loopback server and the browser behind it appear in the audit log. */
object LoopbackAudit {

    /**
     * Written into both the detail map and the HttpRecord of every loopback event.
     */
    const val PURPOSE = "oauth_return"

    fun event(action: String, port: Int): AuditEvent = AuditEvent(
        category = AuditCategory.NETWORK,
        action = "loopback_$action",
        summary = "127.0.0.1:$port",
        detail = mapOf("purpose" to PURPOSE, "port" to port.toString()),
    )

    /**
     * Direction INCOMING marks a request arriving at the local server; the port shows only in the
     * summary, not in the HttpRecord.
     */
    fun received(method: String, port: Int, path: String, query: String, status: Int): AuditEvent = AuditEvent(
        category = AuditCategory.NETWORK,
        action = "loopback_request",
        summary = "$method 127.0.0.1:$port",
        detail = mapOf("purpose" to PURPOSE),
        http = HttpRecord(
            method = method,
            scheme = "http",
            host = "127.0.0.1",
            path = path,
            query = query,
            purpose = PURPOSE,
            emptyList(),
            emptyList(),
            status = status,
            null,
            null,
            0L,
            0L,
            0L,
            null,
            direction = Direction.INCOMING,
        ),
    )

    /** The authorization page was opened in the browser. */
    fun browser(url: String): AuditEvent {
        // A malformed URL gives null instead of throwing, so the summary falls back to the raw url
        // and every HttpRecord field to an empty string.
        val parsed = runCatching { URI(url) }.getOrNull()
        return AuditEvent(
            category = AuditCategory.NETWORK,
            action = "browser_open",
            summary = parsed?.host ?: url,
            detail = mapOf("purpose" to "oauth_login"),
            http = HttpRecord(
                method = "GET",
                scheme = parsed?.scheme.orEmpty(),
                host = parsed?.host.orEmpty(),
                path = parsed?.rawPath.orEmpty(),
                query = parsed?.rawQuery.orEmpty(),
                purpose = "oauth_login",
                emptyList(),
                emptyList(),
                status = null,
                null,
                null,
                0L,
                0L,
                0L,
                null,
                direction = Direction.BROWSER,
            ),
        )
    }
}
