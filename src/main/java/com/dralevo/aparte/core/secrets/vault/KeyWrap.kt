package com.dralevo.aparte.core.secrets.vault

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM key wrap: a secret sealed under a KEK as
 * `base64(nonce) "." base64(ciphertext || tag)`, AAD-bound to the
 * wrap's slot name so a wrap can't be swapped between slots.
 */
object KeyWrap {
    private const val TAG_BITS = 128
    /**
     * Each wrap draws a fresh 12-byte nonce at random; reusing a nonce under the same KEK breaks
     * GCM.
     */
    private const val NONCE = 12
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val AAD = "aparte-vault-v1"

    fun wrap(secret: ByteArray, kek: ByteArray, slot: String, random: SecureRandom = SecureRandom()): String {
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(kek, "AES"),
            GCMParameterSpec(TAG_BITS, nonce),
        )
        // The AAD reads "aparte-vault-v1:<slot>" and must match unwrap byte for byte. Renaming a
        // slot makes its existing wraps fail as a wrong key.
        cipher.updateAAD("$AAD:$slot".encodeToByteArray())
        // This holds the ciphertext followed by the 16-byte tag. A 32-byte secret seals to 48
        // bytes, written as 64 base64 characters.
        val sealed = cipher.doFinal(secret)
        val enc = Base64.getEncoder()
        return "${enc.encodeToString(nonce)}.${enc.encodeToString(sealed)}"
    }

    fun unwrap(wrapped: String, kek: ByteArray, slot: String): ByteArray {
        // The standard base64 alphabet has no '.', so a well-formed wrap splits into exactly two
        // parts.
        val parts = wrapped.split('.')
        if (parts.size != 2) throw VaultException.Damaged("bad slot $slot")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        return try {
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(kek, "AES"),
                GCMParameterSpec(TAG_BITS, Base64.getDecoder().decode(parts[0])),
            )
            cipher.updateAAD("$AAD:$slot".encodeToByteArray())
            cipher.doFinal(Base64.getDecoder().decode(parts[1]))
        } catch (e: AEADBadTagException) {
            // Wrong KEK, or the wrap was altered or belongs to another slot.
            throw DataVault.WrongKeyException(slot, e)
        } catch (e: IllegalArgumentException) {
            // Malformed base64 is reported as damage, not as a wrong key.
            throw VaultException.Damaged("bad slot $slot")
        }
    }
}
