/*
 * Encrypts and decrypts byte arrays with AES-GCM under a 32-byte key kept Base64-encoded in a
 * secret store. Only seal creates the key, so opening before any seal yields null. forget deletes
 * the key, which leaves earlier blobs unopenable.
 */
package com.dralevo.aparte.core.secrets

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM software seal ([Sealer]). The key is a device-local secret in a
 * [SecretStore] ([VoiceKey.REF]); the stored blob is `nonce(12) || ciphertext+tag`.
 *
 * @param random source of the key and the nonces.
 */
class KeySealer(
    private val store: SecretStore,
    private val ref: SecretRef = VoiceKey.REF,
    private val random: SecureRandom = SecureRandom(),
) : Sealer {
    override suspend fun seal(plain: ByteArray): ByteArray {
        val key = key(create = true) ?: error("no voice key")
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // Output is 12 nonce bytes followed by ciphertext plus a 16-byte tag, so 5 plain bytes
        // give 33.
        return nonce + cipher.doFinal(plain)
    }

    override suspend fun open(sealed: ByteArray): ByteArray? {
        // At least one byte must follow the nonce, so a blob of 12 bytes or fewer returns null.
        if (sealed.size <= NONCE) return null
        val key = key(create = false) ?: return null
        // A wrong key or tampered data makes doFinal throw, and that failure becomes null.
        return runCatching {
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, sealed.copyOfRange(0, NONCE)),
            )
            cipher.doFinal(sealed.copyOfRange(NONCE, sealed.size))
        }.getOrNull()
    }

    override suspend fun forget() = store.delete(ref)

    /** The stored key, generating it when [create]. */
    private suspend fun key(create: Boolean): ByteArray? {
        // A stored value that fails to decode or isn't 32 bytes falls through, and it is replaced
        // when create is true.
        store.get(ref)?.let { encoded ->
            runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
                ?.takeIf { it.size == KEY }
                ?.let { return it }
        }
        if (!create) return null
        val key = ByteArray(KEY).also { random.nextBytes(it) }
        store.put(ref, Base64.getEncoder().encodeToString(key))
        return key
    }

    private companion object {
        const val ALGORITHM = "AES/GCM/NoPadding"
        const val KEY = 32
        const val NONCE = 12
        const val TAG_BITS = 128
    }
}
