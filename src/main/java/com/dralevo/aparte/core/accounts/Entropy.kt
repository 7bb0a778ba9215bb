/*
 * Supplies cryptographically random bytes and SHA-256 digests through one shared object.
 */
package com.dralevo.aparte.core.accounts

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Crypto-secure randomness and SHA-256 hashing, via `java.security`.
 */
internal object Entropy {
    private val random = SecureRandom()

    /**
     * Returns a new array filled with random bytes; a negative size throws.
     */
    fun bytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }

    /**
     * Gets a new digest on each call, so no digest state is shared between callers.
     */
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
