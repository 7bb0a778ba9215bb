package com.dralevo.aparte.core.accounts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Parses an OIDC identity token and checks its issuer, audience, lifetime and nonce. The token is read, its signature
 * is not verified.
 */
internal object IdTokens {

    /** Tolerates a host clock that is not quite right. */
    private const val SKEW_MS = 300_000L

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(token: String): IdClaims? {
        val parts = token.split('.')
        // A compact token has exactly three dot-separated segments (header, payload, signature).
        // Any other count is rejected before decoding.
        if (parts.size != 3) return null
        val payload = Base64Url.decode(parts[1]) ?: return null
        val claims = runCatching { json.parseToJsonElement(payload.decodeToString()) as? JsonObject }.getOrNull()
            ?: return null

        // "aud" may be a single string or an array. Non-string entries are dropped, and any other
        // shape gives an empty audience, which always fails the audience check.
        val audience = when (val aud = claims["aud"]) {
            is JsonArray -> aud.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> listOfNotNull(aud.contentOrNull)
            else -> emptyList()
        }

        return IdClaims(
            issuer = claims.text("iss"),
            audience = audience,
            expiresAt = (claims["exp"] as? JsonPrimitive)?.longOrNull?.times(1000),
            nonce = claims.text("nonce"),
            subject = claims.text("sub"),
            claims.text("oid"),
            tenant = claims.text("tid"),
            claims.text("email"),
            claims.text("preferred_username"),
            claims.text("name"),
        )
    }

    /**
     * Accepts only a token issued for this application, by this tenant, within its lifetime, and bound to this
     * request.
     */
    fun valid(claims: IdClaims, clientId: String, nonce: String?, nowMs: Long): Boolean {
        val tenant = claims.tenant ?: return false
        // The issuer must name the same tenant as the token's own "tid".
        val issuerOk = claims.issuer == "https://login.microsoftonline.com/$tenant/v2.0"
        val audienceOk = clientId in claims.audience
        // A missing expiry counts as 0, so the token is rejected unless nowMs is below SKEW_MS.
        // Otherwise it stays accepted up to five minutes past expiry.
        val current = (claims.expiresAt ?: 0L) + SKEW_MS > nowMs
        return issuerOk && audienceOk && current && claims.nonce == nonce
    }

    /**
     * Blank values become null, so a blank "tid" fails validation like a missing one.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}
