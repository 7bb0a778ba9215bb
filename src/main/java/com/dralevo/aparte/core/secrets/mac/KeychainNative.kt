package com.dralevo.aparte.core.secrets.mac

/** macOS Keychain and Secure Enclave calls, implemented in the native
 * library and bound here.
 *
 * [set]/[get]/[delete] handle plain secrets; the `*Device` calls handle
 * device keys; the `touch*` calls create, use and delete a Secure Enclave
 * key under a tag. [touchOpen] shows a prompt with the given reason
 * before returning the plaintext. */
object KeychainNative {
    /**
     * Calls that return Int give 0 on success; callers throw the nonzero code as is.
     */
    @JvmStatic
    external fun set(service: String, account: String, value: ByteArray): Int

    /**
     * The value comes back as the result and the code goes into status[0]. Callers check the code
     * before using the bytes.
     */
    @JvmStatic
    external fun get(service: String, account: String, status: IntArray): ByteArray?

    @JvmStatic
    external fun delete(service: String, account: String): Int

    /** Stores a device key; the native layer writes 1 into [flag] when the
     * item was stored in the protected keychain. */
    @JvmStatic
    external fun setDevice(service: String, account: String, value: ByteArray, flag: IntArray): Int

    @JvmStatic
    external fun getDevice(service: String, account: String, status: IntArray): ByteArray?

    @JvmStatic
    external fun deleteDevice(service: String, account: String): Int

    /**
     * Callers treat only 1 as available; any other value means no.
     */
    @JvmStatic
    external fun touchAvailable(): Int

    @JvmStatic
    external fun touchCreate(tag: String): Int

    /**
     * Callers treat a null result as failure even when status[0] is 0.
     */
    @JvmStatic
    external fun touchSeal(tag: String, value: ByteArray, status: IntArray): ByteArray?

    @JvmStatic
    external fun touchOpen(tag: String, reason: String, value: ByteArray, status: IntArray): ByteArray?

    @JvmStatic
    external fun touchDelete(tag: String): Int

    /** errSecItemNotFound (-25300) — the only status mapped to null, not an exception. */
    const val NOT_FOUND: Int = -25300
}
