package com.dralevo.aparte.core.secrets

/**
 * A device-local key gated behind the platform biometric/passcode check.
 * Provisioning (`seal`) is silent; `open` prompts.
 */
interface BiometricKeys {
    /** Whether biometrics/passcode can gate a key on this device. */
    val available: Boolean

    /** Create (replacing any existing) a key gated behind biometrics. Silent. */
    fun create(tag: String)

    /** Wrap [bytes] under the gated key without prompting. */
    fun seal(tag: String, bytes: ByteArray): ByteArray

    /** The reverse unlock: prompts for biometrics/passcode with [reason]. */
    fun open(
        tag: String,
        reason: String,
        sealed: ByteArray,
    ): ByteArray

    /** Remove the key. No-op when absent. */
    fun delete(tag: String)
}
