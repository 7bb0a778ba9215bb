package com.dralevo.aparte.core.accounts

import kotlin.io.encoding.Base64

/**
 * RFC 4648 §5 base64url (URL- and filename-safe, no padding) — the encoding both
 * PKCE's `code_challenge` and a JWT's segments use, so there is exactly one.
 *
 * Pure Kotlin via stdlib [kotlin.io.encoding.Base64.UrlSafe], with no platform
 * shims and no third-party dependency.
 *
 * `decode` is total: it returns null on any malformed input rather than throwing,
 * so a hostile or truncated token can't take the flow down.
 */
object Base64Url {

    /**
     * Encoding emits no '=' padding, while decoding accepts text with or without it, so a padded
     * segment from a provider still decodes instead of returning null.
     */
    private val codec = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    /** Encode [bytes] as unpadded base64url text. */
    fun encode(bytes: ByteArray): String = codec.encode(bytes).trimEnd('=')

    /**
     * Decode unpadded base64url [text]. Null when [text] isn't valid base64url.
     */
    fun decode(text: String): ByteArray? =
        runCatching { codec.decode(text) }.getOrNull()
}
