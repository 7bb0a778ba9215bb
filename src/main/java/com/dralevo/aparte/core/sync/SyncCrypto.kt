package com.dralevo.aparte.core.sync

/**
 * Key creation, sealing, and passphrase wrapping for sync.
 */
interface SyncCrypto {

    /** A fresh random key. */
    fun newKey(): ByteArray

    /** Seals [plain] under [key], authenticating [aad]. */
    fun seal(key: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray

    /** The reverse of [seal]; returns null when it cannot be opened. */
    fun open(key: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray?

    /**
     * Wraps [key] under [passphrase]; [unwrap] reverses it, or returns null.
     */
    fun wrap(key: ByteArray, passphrase: String): String
    /**
     * Takes the string wrap produced; null means the key could not be recovered, so callers must
     * check before use.
     */
    fun unwrap(wrapped: String, passphrase: String): ByteArray?
}
