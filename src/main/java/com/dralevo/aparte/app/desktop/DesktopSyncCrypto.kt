/*
 * Implements SyncCrypto with AES-GCM, sealing data under a random 32-byte key and wrapping that
 * key as text under a passphrase-derived key-encryption key. seal and open share one layout, the
 * 12-byte nonce followed by GCM output, and open returns null rather than throwing on a bad tag or
 * short input. wrap runs Argon2id over the passphrase and a fresh salt, then HKDF with a fixed
 * label, and stores the cost and salt in its output. unwrap parses those fields, bounds the cost,
 * derives the same key and passes the last field to KeyWrap.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.Kdf
import com.dralevo.aparte.core.secrets.vault.KeyWrap
import com.dralevo.aparte.core.secrets.vault.PinCost
import com.dralevo.aparte.core.sync.SyncCrypto
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Desktop sync crypto built on the shared `core:secrets` vault primitives: [KeyWrap] envelopes,
 * [Kdf] Argon2id + HKDF, and a fresh 96-bit AES-GCM nonce per seal with caller-supplied AAD. The
 * wrapped-key format is `a2id:m:t:p:<salt>:<wrappedKey>`, so a wrapped key carries the parameters
 * needed to unwrap it.
 */
class DesktopSyncCrypto(
    private val cost: PinCost = PinCost.DEFAULT,
    private val random: SecureRandom = SecureRandom(),
) : SyncCrypto {

    override fun newKey(): ByteArray = ByteArray(KEY).also(random::nextBytes)

    override fun seal(key: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad)
        // The output is the nonce, then the ciphertext and its 16-byte tag, so an empty plaintext
        // seals to 12 + 16 = 28 bytes.
        return nonce + cipher.doFinal(plain)
    }

    override fun open(key: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray? {
        // Input shorter than 28 bytes cannot hold a nonce and a tag, so it is rejected before the
        // cipher sees it.
        if (sealed.size < NONCE + TAG_BITS / 8) return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, sealed, 0, NONCE))
            cipher.updateAAD(aad)
            cipher.doFinal(sealed, NONCE, sealed.size - NONCE)
        } catch (_: AEADBadTagException) {
            null // wrong key or tampered
        }
    }

    override fun wrap(key: ByteArray, passphrase: String): String {
        val salt = ByteArray(SALT).also(random::nextBytes)
        val kek = Kdf.hkdf(Kdf.argon2id(passphrase, salt, cost), INFO)
        // unwrap reads the cost from this header rather than from its own cost, so keys wrapped
        // with other settings still open.
        val head = "$KDF:${cost.memoryKiB}:${cost.iterations}:${cost.parallelism}:${b64(salt)}"
        return "$head:${KeyWrap.wrap(key, kek, SLOT, random)}"
    }

    override fun unwrap(wrapped: String, passphrase: String): ByteArray? = try {
        val parts = wrapped.split(':')
        if (parts.size != 6 || parts[0] != KDF) return null
        val remote = PinCost(parts[1].toInt(), parts[2].toInt(), parts[3].toInt())
        // a wrapped blob is untrusted input: bound memory/iterations/parallelism before running Argon2id
        if (remote.memoryKiB !in 8..4_194_304 || remote.iterations !in 1..64 ||
            remote.parallelism !in 1..16
        ) return null
        val kek = Kdf.hkdf(Kdf.argon2id(passphrase, Base64.getDecoder().decode(parts[4]), remote), INFO)
        KeyWrap.unwrap(parts[5], kek, SLOT)
    } catch (_: Throwable) {
        null
    }

    private companion object {
        const val KEY = 32
        const val NONCE = 12
        const val TAG_BITS = 128
        const val SALT = 16
        const val KDF = "a2id"
        const val SLOT = "sync"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        val INFO = "aparte-sync-v1".encodeToByteArray()
        fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    }
}
