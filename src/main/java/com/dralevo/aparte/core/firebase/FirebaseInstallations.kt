/*
 * Keeps a Firebase Installation identity (FID, refresh token, auth token and its expiry) in
 * SettingsStore and hands out a usable FID/token pair. current() reads the stored values under a
 * mutex and reuses the cached token while it is more than an hour from expiry. Otherwise it asks
 * the token endpoint for a new token, and it registers a new installation when nothing is stored
 * or renewal reports the installation unknown. Both register and renew end in keep, which stores
 * the token and its computed expiry. Failed HTTP responses throw FirebaseException, except 401 and
 * 404 during renewal.
 */
package com.dralevo.aparte.core.firebase

import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.SettingsStore
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The app's identity to Firebase: a Firebase Installation ID (FID) and an
 * auth token issued for it.
 *
 * [current] renews tokens transparently and re-registers if the installation
 * has been invalidated.
 */
internal class FirebaseInstallations(
    private val config: FirebaseConfig,
    private val settings: SettingsStore,
    private val http: HttpClient,
    private val clock: WallClock = SystemWallClock,
    private val random: Random = Random.Default,
) {
    /**
     * Serializes current() so that concurrent callers cannot both register or renew and overwrite
     * each other's stored values.
     */
    private val lock = Mutex()

    /** A usable (fid, token) pair, minting or renewing as needed. */
    suspend fun current(): Installation = lock.withLock {
        val fid = settings.get(FID)
        val refreshToken = settings.get(REFRESH)
        when {
            fid == null || refreshToken == null -> register()
            else -> {
                val cached = settings.get(TOKEN)
                // A missing or unparsable expiry becomes 0, so the cached token counts as stale
                // and a renewal is tried.
                val expiresAt = settings.get(EXPIRES)?.toLongOrNull() ?: 0L
                // With the one-hour margin, a token expiring at 10,000,000 ms is reused only while
                // the clock reads below 6,400,000 ms.
                if (cached != null && expiresAt - MARGIN_MS > clock.epochMillis()) {
                    Installation(fid, cached)
                } else {
                    // A null from renew means the stored identity was just cleared, so a new
                    // installation is registered within the same lock.
                    renew(fid, refreshToken) ?: register()
                }
            }
        }
    }

    private suspend fun register(): Installation {
        // The locally generated FID is sent, but the server may answer with a different one, which
        // then replaces it.
        val fid = newFid(random)
        val request = buildJsonObject {
            put("fid", fid)
            put("authVersion", AUTH_VERSION)
            put("appId", config.appId)
            put("sdkVersion", "w:0.6.4")
        }
        val response = http.post("$BASE/projects/${config.projectId}/installations") {
            header(API_KEY_HEADER, config.apiKey)
            header("Accept", ContentType.Application.Json.toString())
            setBody(TextContent(request.toString(), ContentType.Application.Json))
        }.checked("installation")
        val created = Firebase.json.decodeFromString(Created.serializer(), response.bodyAsText())
        val resolvedFid = created.fid ?: fid
        settings.set(FID, resolvedFid)
        settings.set(REFRESH, created.refreshToken)
        return keep(resolvedFid, created.authToken)
    }

    /** null when the installation is gone and must be re-registered. */
    private suspend fun renew(fid: String, refreshToken: String): Installation? {
        val request = buildJsonObject {
            putJsonObject("installation") {
                put("sdkVersion", "w:0.6.4")
                put("appId", config.appId)
            }
        }
        val response = http.post("$BASE/projects/${config.projectId}/installations/$fid/authTokens:generate") {
            header(API_KEY_HEADER, config.apiKey)
            header("Authorization", "$AUTH_VERSION $refreshToken")
            header("Accept", ContentType.Application.Json.toString())
            setBody(TextContent(request.toString(), ContentType.Application.Json))
        }
        if (response.status == HttpStatusCode.Unauthorized ||
            response.status == HttpStatusCode.NotFound
        ) {
            // The installation is unknown or invalid; clear it so it gets re-registered.
            listOf(FID, REFRESH, TOKEN, EXPIRES).forEach { settings.set(it, null) }
            return null
        }
        response.checked("token")
        val token = Firebase.json.decodeFromString(AuthToken.serializer(), response.bodyAsText())
        return keep(fid, token)
    }

    private suspend fun keep(fid: String, token: AuthToken): Installation {
        settings.set(TOKEN, token.token)
        // The expiresIn value "3600s" gives now + 3,600,000 ms. An empty or unparsable value gives
        // an expiry of now, so the next call renews.
        settings.set(EXPIRES, (clock.epochMillis() + seconds(token.expiresIn) * 1000).toString())
        return Installation(fid, token.token)
    }

    private suspend fun HttpResponse.checked(
        what: String,
    ): HttpResponse {
        if (status.isSuccess()) return this
        // The message carries the status code and at most 200 characters of the body. The numeric
        // status is also passed to the exception.
        throw FirebaseException("firebase $what failed: ${status.value} ${bodyAsText().take(200)}", status.value)
    }

    @Serializable
    private data class Created(
        // May be absent; the FID we generated then stands.
        val fid: String? = null,
        val refreshToken: String,
        val authToken: AuthToken,
    )

    @Serializable
    private data class AuthToken(val token: String, val expiresIn: String = "")

    companion object {
        const val BASE = "https://firebaseinstallations.googleapis.com/v1"

        const val FID = "firebase.fid"
        const val REFRESH = "firebase.refresh_token"
        const val TOKEN = "firebase.auth_token"
        const val EXPIRES = "firebase.auth_expires"

        private const val AUTH_VERSION = "FIS_v2"
        private const val API_KEY_HEADER = "x-goog-api-key"

        // Renew an hour before expiry.
        const val MARGIN_MS = 60 * 60 * 1000L
        /**
         * The 17 random bytes encode to 23 base64 characters plus one padding character. Keeping
         * 22 drops the padding and the last character.
         */
        private const val FID_LENGTH = 22

        /**
         * An installation ID: 22 characters of base64url whose first byte
         * starts with the bits 0111.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun newFid(random: Random = Random.Default): String {
            val bytes = random.nextBytes(17)
            // Keeps the low four bits of the first byte and forces its high four bits to 0111, so
            // 0xA5 becomes 0x75.
            bytes[0] = (0x70 or (bytes[0].toInt() and 0x0F)).toByte()
            return Base64.UrlSafe.encode(bytes).take(FID_LENGTH)
        }

        /**
         * Strips a trailing "s" and truncates any fraction, so "3600.9s" gives 3600. Anything
         * unparsable gives 0.
         */
        internal fun seconds(expiresIn: String): Long =
            expiresIn.removeSuffix("s").toDoubleOrNull()?.toLong() ?: 0L
    }
}
