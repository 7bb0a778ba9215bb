package com.dralevo.aparte.core.secrets.mac

import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.core.secrets.BiometricException
import com.dralevo.aparte.core.secrets.BiometricKeys

/** Native Secure Enclave key lifecycle with seal/open under a tag.
 * `touchOpen` presents a prompt before returning the plaintext. */
object SecureEnclaveKeys : BiometricKeys {
    override val available: Boolean
        // A failed native load reads as "not available", like a native
        // status other than 1.
        get() = runCatching { NativeLibrary.load() }.isSuccess &&
            KeychainNative.touchAvailable() == 1

    /**
     * Any nonzero native status throws with that code.
     */
    override fun create(tag: String) {
        NativeLibrary.load()
        val status = KeychainNative.touchCreate(tag)
        if (status != 0) throw BiometricException(status)
    }

    override fun seal(tag: String, bytes: ByteArray): ByteArray {
        NativeLibrary.load()
        val status = IntArray(1)
        val sealed = KeychainNative.touchSeal(tag, bytes, status)
        // A null result fails even with status 0, so the exception can carry 0.
        if (status[0] != 0 || sealed == null) throw BiometricException(status[0])
        return sealed
    }

    override fun open(tag: String, reason: String, sealed: ByteArray): ByteArray {
        NativeLibrary.load()
        val status = IntArray(1)
        // The reason text goes to the prompt shown before the plaintext is returned.
        val plain = KeychainNative.touchOpen(tag, reason, sealed, status)
        if (status[0] != 0 || plain == null) throw BiometricException(status[0])
        return plain
    }

    override fun delete(tag: String) {
        NativeLibrary.load()
        val status = KeychainNative.touchDelete(tag)
        if (status != 0) throw BiometricException(status)
    }
}
