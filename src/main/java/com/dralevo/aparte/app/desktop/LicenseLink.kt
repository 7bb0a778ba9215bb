package com.dralevo.aparte.app.desktop

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * The `aparte://activate?key=<license>` deep link that carries a license key into the app.
 */
object LicenseLink {

    /** The custom scheme the link uses. */
    const val SCHEME = "aparte"

    /** The only host we act on; anything else is ignored. */
    const val HOST = "activate"

    /** The web page for activation. */
    const val RETURN_URL = "https://app-site.example/activate"

    /** Both query-parameter names are accepted. */
    private val NAMES = setOf("key", "license_key")

    /** Keys longer than this are dropped. */
    private const val MAX_LENGTH = 200

    /**
     * The license key inside a deep link, or null when there isn't a usable one. Accepts either
     * query-parameter name and URI-encoded keys; only the part before the first comma is kept,
     * trimmed.
     */
    fun key(uri: URI?): String? {
        if (uri?.scheme.equals(SCHEME, ignoreCase = true) != true) return null
        if (!uri?.host.equals(HOST, ignoreCase = true)) return null

        val raw = uri?.rawQuery ?: return null
        // The first parameter named key or license_key wins; parameters without '=' are skipped,
        // and limit 2 keeps any '=' inside the value.
        val encoded = raw.split('&')
            .mapNotNull { param -> param.split('=', limit = 2).takeIf { it.size == 2 } }
            .firstOrNull { (name, _) -> name in NAMES }
            ?.get(1)
            ?: return null

        // The raw query is still percent-encoded; a value that fails to decode yields no key.
        val decoded = runCatching { URLDecoder.decode(encoded, StandardCharsets.UTF_8) }
            .getOrNull() ?: return null

        // URLDecoder also turns '+' into a space, so "key=AB-12%2Cx+" decodes to "AB-12,x " and
        // yields "AB-12"; a blank first part gives null.
        val candidate = decoded.split(',').firstOrNull()?.trim().orEmpty()
        return candidate.takeIf { it.isNotEmpty() && it.length <= MAX_LENGTH }
    }
}
