package com.dralevo.aparte.core.secrets

import kotlin.experimental.xor

/**
 * In-memory [BiometricKeys]: provisioning silently stores a per-tag key, and
 * sealing/opening is XOR against it. The [prompts] counter counts calls to
 * [open], and [approve] simulates the user cancelling the prompt.
 */
class MemoryBiometricKeys(available: Boolean = true) : BiometricKeys {
    override var available: Boolean = available

    val keys = mutableMapOf<String, Byte>()

    var prompts = 0
        private set

    /** Simulate the user cancelling (or a biometric failure) on the prompt. */
    var approve = true

    override fun create(tag: String) {
        if (!available) throw BiometricException(UNAVAILABLE)
        // Keys follow the map size: the first tag gets 1. Recreating a tag changes its key, so
        // earlier seals stop opening.
        keys[tag] = (keys.size + 1).toByte()
    }

    override fun seal(
        tag: String,
        bytes: ByteArray,
    ): ByteArray {
        // Sealing a tag that was never created throws NOT_FOUND; available is not checked.
        val key = keys[tag] ?: throw BiometricException(NOT_FOUND)
        return ByteArray(bytes.size) { bytes[it] xor key }
    }

    override fun open(
        tag: String,
        reason: String,
        sealed: ByteArray,
    ): ByteArray {
        // Counted before the approve check, so cancelled prompts still count.
        prompts++
        if (!approve) throw BiometricException(CANCELED)
        return seal(tag, sealed) // XOR is its own inverse.
    }

    override fun delete(tag: String) {
        keys.remove(tag)
    }

    companion object {
        const val UNAVAILABLE = -1
        const val NOT_FOUND = -25300
        const val CANCELED = -2
    }
}
