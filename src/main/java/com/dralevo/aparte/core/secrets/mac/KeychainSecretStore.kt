/*
 * Stores string secrets in the macOS Keychain, using the service name and each ref's value as the
 * account. Every operation loads the native library on the IO dispatcher, converts between strings
 * and UTF-8 bytes, and throws SecretStoreException on a nonzero native status.
 */
package com.dralevo.aparte.core.secrets.mac

import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.secrets.SecretStoreException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The macOS Keychain via a direct native bridge (see [KeychainNative]). */
class KeychainSecretStore(
    private val service: String = SERVICE,
) : SecretStore {
    override suspend fun put(ref: SecretRef, secret: String) = keychain {
        val status = KeychainNative.set(service, ref.value, secret.encodeToByteArray())
        if (status != 0) throw SecretStoreException(status)
    }

    override suspend fun get(ref: SecretRef): String? = keychain {
        val status = IntArray(1)
        val value = KeychainNative.get(service, ref.value, status)
        // NOT_FOUND reads as null rather than an error, and status 0 with a null value also yields
        // null.
        when (status[0]) {
            KeychainNative.NOT_FOUND -> null
            0 -> value?.decodeToString()
            else -> throw SecretStoreException(status[0])
        }
    }

    override suspend fun delete(ref: SecretRef) = keychain {
        val status = KeychainNative.delete(service, ref.value)
        if (status != 0) throw SecretStoreException(status)
    }

    /**
     * The native library is loaded before block runs, and the blocking Keychain call stays off the
     * caller's thread.
     */
    private suspend fun <T> keychain(block: () -> T): T =
        withContext(Dispatchers.IO) {
            NativeLibrary.load()
            block()
        }

    companion object {
        const val SERVICE = "com.dralevo.aparte"
    }
}
