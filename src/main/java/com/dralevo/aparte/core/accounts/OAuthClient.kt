/*
 * Runs the OAuth2 authorization-code flow with PKCE for account providers. It builds the consent
 * URL, trades codes and refresh tokens for a TokenGrant, revokes tokens, and reads the signed-in
 * Google address. Every request goes through one audited Ktor client and is wrapped by call, which
 * turns transport errors into NETWORK; each caller then checks the status and hands any non-2xx
 * response to failure. The AuthorizationRequest given to authorizationUrl must be passed unchanged
 * to exchange, so that the redirect_uri and PKCE verifier match what the provider saw.
 */
package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.audit.AuditHttp
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal class OAuthClient(
    private val clients: AccountClients,
    engine: HttpClientEngine = defaultAccountsEngine(),
    audit: AuditLog = AuditLog.Off,
    private val clock: WallClock = SystemWallClock,
) {
    /**
     * One client serves every call; each of connect, request and socket is capped at 30 seconds.
     */
    private val http: HttpClient =
        AuditHttp.client(engine, audit, "oauth") {
            // Non-2xx responses are returned instead of thrown, so each caller inspects the status
            // itself and maps errors through failure.
            expectSuccess = false

            install(HttpTimeout) { connectTimeoutMillis = TIMEOUT_MS; requestTimeoutMillis = TIMEOUT_MS; socketTimeoutMillis = TIMEOUT_MS }
        }

    /**
     * When this is false, authorizationUrl, exchange and refresh throw AccountError.OTHER before
     * any request.
     */
    fun available(provider: AccountProvider): Boolean = clients.of(provider) != null

    fun clientId(provider: AccountProvider): String? = clients.of(provider)?.clientId

    fun authorizationUrl(request: AuthorizationRequest): String {
        val provider = request.provider
        val client = client(provider)

        // URLBuilder appends to any query already on authorizeUrl and percent-encodes values on
        // build, so the space-joined scope list stays one parameter.
        return URLBuilder(provider.authorizeUrl)
            .apply {
                parameters.append("client_id", client.clientId)
                parameters.append("redirect_uri", request.redirectUri)
                parameters.append("response_type", "code")
                parameters.append("scope", provider.scopes.joinToString(" "))
                parameters.append("state", request.state)
                parameters.append("code_challenge", request.pkce.challenge)
                // S256 tells the provider that the challenge is the base64url SHA-256 of
                // pkce.verifier, which exchange later sends.
                parameters.append("code_challenge_method", "S256")

                when (provider) {
                    AccountProvider.GOOGLE -> {
                        // Offline access, so that a refresh token is issued.
                        parameters.append("access_type", "offline")
                        // The consent prompt shows the consent screen on every sign-in, not just
                        // the first.
                        parameters.append("prompt", "select_account consent")
                        parameters.append("include_granted_scopes", "true")
                    }

                    AccountProvider.MICROSOFT -> {
                        parameters.append("response_mode", "query")
                        // always show the account picker
                        parameters.append("prompt", "select_account")
                    }
                }

                // Optional parameters are added only when set, so absent values leave no empty
                // keys in the URL.
                request.nonce?.let { parameters.append("nonce", it) }
                request.loginHint?.let { parameters.append("login_hint", it) }
            }
            .buildString()
    }

    /**
     * The code is single-use, and redirect_uri must equal the value sent in authorizationUrl.
     */
    suspend fun exchange(request: AuthorizationRequest, code: String): TokenGrant =
        token(request.provider) {
            append("grant_type", "authorization_code")
            append("code", code)
            append("redirect_uri", request.redirectUri)
            // PKCE verifier matching the challenge sent in the authorization URL.
            append("code_verifier", request.pkce.verifier)
        }

    suspend fun refresh(provider: AccountProvider, refreshToken: String): TokenGrant =
        token(provider) {
            append("grant_type", "refresh_token")
            append("refresh_token", refreshToken)
            // Only Microsoft gets the scopes repeated on a refresh.
            if (provider == AccountProvider.MICROSOFT) {
                append("scope", provider.scopes.joinToString(" "))
            }
        }

    /**
     * Revoke a token if the provider supports it.
     * Returns true when the revocation was accepted; false when the provider
     * has no revocation endpoint.
     */
    suspend fun revoke(provider: AccountProvider, token: String): Boolean {
        val url = provider.revokeUrl ?: return false
        // A transport failure throws NETWORK through call instead of returning false.
        val response = call {
            http.post(url) {
                setBody(FormDataContent(
                    Parameters.build { append("token", token) }
                ))
            }
        }
        // A 400 counts as revoked as well.
        return response.status.isSuccess() || response.status.value == 400
    }

    /**
     * Who did the tap authenticate us as?
     *
     * Read from the id of the primary calendar, using the access token we already hold.
     */
    suspend fun googleEmail(accessToken: String): String? {
        val response = call {
            http.get("https://www.googleapis.com/calendar/v3/calendars/primary") {
                header("Authorization", "Bearer $accessToken")
                parameter("fields", "id")
            }
        }
        // A 401 here becomes RECONNECT, so an expired access token asks for a reconnect instead of
        // returning null.
        if (!response.status.isSuccess()) throw failure(response)

        // A body that is not an object, or an id that is missing or blank, yields null.
        val body = json.parseToJsonElement(response.bodyAsText()) as? JsonObject
        return body?.text("id")
    }

    // ── Plumbing ──────────────────────────────────────────────────────────

    private suspend fun token(
        provider: AccountProvider,
        fields: ParametersBuilder.() -> Unit,
    ): TokenGrant {
        // The client config is resolved before any request, so a provider without one fails with
        // OTHER and no network traffic.
        val client = client(provider)

        val response = call {
            http.post(provider.tokenUrl) {
                setBody(FormDataContent(
                    Parameters.build {
                        append("client_id", client.clientId)
                        // Only clients configured with a secret send one.
                        client.clientSecret?.let { append("client_secret", it) }
                        // Grant-specific fields are appended after client_id and client_secret in
                        // the same form body.
                        fields()
                    }
                ))
            }
        }

        if (!response.status.isSuccess()) throw failure(response)

        // A success status with a non-object body counts as OTHER, just like a missing
        // access_token.
        val body = json.parseToJsonElement(response.bodyAsText()) as? JsonObject
            ?: throw AccountException(AccountError.OTHER)

        val access = body.text("access_token") ?: throw AccountException(AccountError.OTHER)
        // A missing or non-numeric expires_in falls back to one hour. For example, expires_in 3599
        // at clock 1_000_000 gives expiresAt 3_600_000.
        val expiresIn = (body["expires_in"] as? JsonPrimitive)?.longOrNull ?: DEFAULT_EXPIRY_S

        return TokenGrant(
            accessToken = access,
            // May be absent, e.g. on a refresh grant.
            refreshToken = body.text("refresh_token"),
            expiresAt = clock.epochMillis() + expiresIn * 1_000L,
            scopes = body.text("scope")?.split(' ')?.filter { it.isNotBlank() }?.toSet().orEmpty(),
            idToken = body.text("id_token"),
        )
    }

    private fun client(provider: AccountProvider): ClientConfig =
        clients.of(provider) ?: throw AccountException(AccountError.OTHER)

    /** Network errors become [AccountError.NETWORK]; anything already ours passes through. */
    private suspend fun call(block: suspend () -> HttpResponse): HttpResponse = try {
        block()
    } catch (e: CancellationException) {
        // This comes before the generic catch so coroutine cancellation keeps propagating and is
        // not reported as a network error.
        throw e
    } catch (e: AccountException) {
        throw e
    } catch (e: Exception) {
        // Timeouts and I/O errors end up here; the original exception is not kept.
        throw AccountException(AccountError.NETWORK)
    }

    private suspend fun failure(response: HttpResponse): AccountException {
        val status = response.status.value
        // runCatching means an unreadable or non-JSON error body only leaves code and detail null,
        // so the status mapping still runs.
        val body = runCatching { json.parseToJsonElement(response.bodyAsText()) as? JsonObject }.getOrNull()

        // Flat OAuth2 error fields, or a nested error object with code and message.
        val code = body?.text("error") ?: (body?.get("error") as? JsonObject)?.text("code")
        // Flat fields take precedence; the nested form is read only when error is an object rather
        // than a string.
        val detail = body?.text("error_description") ?: (body?.get("error") as? JsonObject)?.text("message")

        // The status wins over the body: any 401 is RECONNECT whatever error code came back, and
        // other statuses go to AccountError.of, where both arguments may be null.
        return when (status) {
            401 -> AccountException(AccountError.RECONNECT)
            // For example, Retry-After: 120 gives 120000 ms, while a missing header gives null.
            429 -> AccountException(AccountError.RATE_LIMITED, retryAfter(response))
            else -> AccountException(AccountError.of(code, detail))
        }
    }

    companion object {
        private const val TIMEOUT_MS = 30_000L

        /**
         * This is used only when expires_in is absent or not an integer.
         */
        private const val DEFAULT_EXPIRY_S = 3_600L

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A `Retry-After` given in delay-seconds, as milliseconds. An HTTP-date
         * or any other unparsable value yields null.
         */
        fun retryAfter(response: HttpResponse): Long? =
            response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()?.let { it * 1000 }

        /**
         * Returns null for a missing key, a nested object or array, a JSON null or a blank string;
         * numbers come back as their text.
         */
        internal fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}
