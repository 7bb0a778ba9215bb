package com.dralevo.aparte.core.calendar

import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.accounts.AccountException
import com.dralevo.aparte.core.audit.AuditHttp
import com.dralevo.aparte.core.audit.AuditLog
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.util.concurrent.CancellationException

/**
 * The calendar providers' HTTP, one decision for all of them, so the caller branches on an
 * [AccountException] and never on a response body.
 *
 * A 401 stays a [CalendarUnauthorized] unless the body says the mailbox is missing. A 403 is told
 * apart by its wording: a rate or quota limit, or a calendar scope that was never granted.
 */
class CalendarHttp(
    engine: HttpClientEngine,
    audit: AuditLog = AuditLog.Off,
    purpose: String = "calendar",
) {
    private val client = AuditHttp.client(engine, audit, purpose) {
        // Non-2xx statuses come back as responses instead of exceptions, so failure can sort them
        // by status and body.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = TIMEOUT_MS
            requestTimeoutMillis = TIMEOUT_MS
            socketTimeoutMillis = TIMEOUT_MS
        }
    }

    /** Whatever JSON object the provider returned to a signed-in request. */
    suspend fun get(url: String, token: String, headers: Map<String, String> = emptyMap()): JsonObject {
        val response: HttpResponse = try {
            client.prepareGet(url) {
                header(HttpHeaders.Authorization, "Bearer $token")
                header(HttpHeaders.Accept, "application/json")
                headers.forEach { (name, value) -> header(name, value) }
            }.execute()
        } catch (e: CancellationException) {
            // Cancellation is rethrown as is. Otherwise catching Exception would report a
            // cancelled coroutine as a network failure.
            throw e
        } catch (_: Exception) {
            throw AccountException(AccountError.NETWORK)
        }
        // An unreadable body reads as empty. An error is then sorted by status alone, and a
        // success ends in OTHER.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        if (!response.status.isSuccess()) throw failure(response, body)
        // A body that parses to an array or a primitive is treated like one that doesn't parse at
        // all.
        return runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject
            ?: throw AccountException(AccountError.OTHER)
    }

    private fun failure(response: HttpResponse, body: String): Exception {
        val status = response.status.value
        // Only the seconds form is read, e.g. "120" gives 120_000 ms. A date, a blank value or no
        // header gives null.
        val retry = response.headers["Retry-After"]?.trim()?.toLongOrNull()?.times(1_000L)
        return when {
            // Order matters. A 429 wins over any body, and the mailbox wording then applies to
            // every other status, before the 403 tests.
            status == 401 && !body.contains(NO_MAILBOX) -> CalendarUnauthorized()
            status == 429 -> AccountException(AccountError.RATE_LIMITED, retry)
            // The address has no mailbox behind it; the sign-on worked.
            body.contains(NO_MAILBOX) -> AccountException(AccountError.NO_MAILBOX)
            // Rate wording is tested before scope wording, so a 403 naming both is rate limited.
            status == 403 && RATE.any { body.contains(it) } -> AccountException(AccountError.RATE_LIMITED, retry)
            status == 403 && SCOPE.any { body.contains(it) } -> AccountException(AccountError.CALENDAR_NOT_GRANTED)
            else -> AccountException(AccountError.OTHER)
        }
    }

    companion object {
        private const val TIMEOUT_MS = 30_000L
        private const val NO_MAILBOX = "MailboxNotEnabledForRESTAPI"
        private val RATE = listOf("rateLimitExceeded", "userRateLimitExceeded", "quotaExceeded", "ApplicationThrottled")
        private val SCOPE = listOf("insufficientPermissions", "ACCESS_TOKEN_SCOPE_INSUFFICIENT", "ErrorAccessDenied")
        private val json = Json { ignoreUnknownKeys = true }
    }
}

/** A text field of an object the provider sent. Absent, null and blank all read as null. */
fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.ifBlank { null }

/**
 * Reads as false when the value is absent, is not a primitive, or is not a strict true/false.
 */
fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Elements that are not objects are dropped. An absent or non-array value gives an empty list.
 */
fun JsonObject.list(key: String): List<JsonObject> =
    ((this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }) ?: emptyList()

fun JsonElement?.asObject(): JsonObject? = this as? JsonObject
