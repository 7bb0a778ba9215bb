package com.dralevo.aparte.core.firebase

import com.dralevo.aparte.core.audit.AuditHidden
import com.dralevo.aparte.core.audit.AuditHttp
import com.dralevo.aparte.core.audit.AuditLog
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import kotlinx.serialization.json.Json

/**
 * Firebase REST shared plumbing: the SDK-version constant, the audited
 * client, the decode policy, and one request deadline.
 */
object Firebase {
    /** SDK version identifier. */
    const val SDK_VERSION = "w:0.6.4"

    /** Request deadline, applied to connect, request and socket timeouts. */
    const val TIMEOUT_MS = 15_000L

    /**
     * The Firebase REST client, audited through [audit].
     * `expectSuccess = false`: callers inspect the status themselves.
     */
    fun http(engine: HttpClientEngine = defaultFirebaseEngine(), audit: AuditLog = AuditLog.Off): HttpClient =
        AuditHttp.client(engine, AuditHidden.firebase(audit), purpose = "firebase") {
            // Without this, Ktor throws on non-2xx responses before callers can read the status.
            expectSuccess = false
            // All three share the 15 s budget; the request timeout bounds the whole call, so
            // connect and socket waits also count against it.
            install(HttpTimeout) {
                connectTimeoutMillis = TIMEOUT_MS
                requestTimeoutMillis = TIMEOUT_MS
                socketTimeoutMillis = TIMEOUT_MS
            }
        }

    /** Decode policy: unknown keys are ignored. */
    internal val json = Json { ignoreUnknownKeys = true }
}
