package com.dralevo.aparte.core.secrets.vault

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.HKDFParameters

/** Key derivation, by BouncyCastle: Argon2id stretches a PIN or passphrase, HKDF-SHA256 splits a key by purpose. */
object Kdf {
    private const val KEY_BYTES = 32

    /** A 256-bit key from [secret] (as UTF-8) and [salt] at [cost]. */
    fun argon2id(secret: String, salt: ByteArray, cost: PinCost): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withMemoryAsKB(cost.memoryKiB)
            .withIterations(cost.iterations)
            .withParallelism(cost.parallelism)
            .build()
        val out = ByteArray(KEY_BYTES)
        Argon2BytesGenerator().apply { init(params) }.generateBytes(secret.encodeToByteArray(), out)
        return out
    }

    /** A 256-bit key from [key] for the purpose named by [info], with no salt. */
    fun hkdf(key: ByteArray, info: ByteArray): ByteArray {
        val out = ByteArray(KEY_BYTES)
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(key, null, info)) }.generateBytes(out, 0, KEY_BYTES)
        return out
    }
}
