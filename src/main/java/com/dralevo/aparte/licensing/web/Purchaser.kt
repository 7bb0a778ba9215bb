package com.dralevo.aparte.licensing.web

import java.security.MessageDigest

/**
 * Stable, anonymous per-account purchaser label.
 *
 * The cloud user is salted and hashed into a fixed 32-char hex tag,
 * so the raw value is never handed out; the label reads as
 * `aparte_<32 hex chars>`.
 */
object Purchaser {
    /**
     * Changing this changes every label.
     */
    private const val SALT = "aparte.purchaser.v1:"

    /** Null-in, null-out. Empty or blank is the same as null. */
    fun of(cloudUser: String?): String? {
        // Trimming makes " u " and "u" give the same label.
        val u = cloudUser?.trim()
        if (u.isNullOrEmpty()) return null
        val d = MessageDigest.getInstance("SHA-256")
            .digest((SALT + u).encodeToByteArray())
        // The first 16 digest bytes give 32 hex chars.
        return "aparte_" + d.take(16).joinToString("") { "%02x".format(it) }
    }
}
