package com.dralevo.aparte.core.secrets.mac

import com.dralevo.aparte.core.common.NativeLibrary
import com.dralevo.aparte.core.secrets.DeviceKeys
import com.dralevo.aparte.core.secrets.SecretStoreException

/** The macOS Keychain side of [DeviceKeys]: device keys stored under
 * their own service through the native device-key calls. The native side
 * reports whether the item landed in the protected keychain;
 * [protectedKeychain] records that. */
class KeychainDeviceKeys(private val service: String = "com.dralevo.aparte") : DeviceKeys {
    /** True when the last [put] was reported as protected by the native
     * layer, false otherwise, null before any put. */
    var protectedKeychain: Boolean? = null
        private set

    override fun get(name: String): ByteArray? {
        NativeLibrary.load()
        val status = IntArray(1)
        // The native call writes its result code into status[0] and returns the bytes separately.
        val value = KeychainNative.getDevice(service, name, status)
        return when (status[0]) {
            // Only a missing item reads as null; any other nonzero status throws.
            KeychainNative.NOT_FOUND -> null
            0 -> value
            else -> throw SecretStoreException(status[0])
        }
    }

    override fun put(name: String, key: ByteArray) {
        NativeLibrary.load()
        val flag = IntArray(1)
        val status = KeychainNative.setDevice(service, name, key, flag)
        if (status != 0) throw SecretStoreException(status)
        // Updated only after a successful store, so a failed put keeps the previous value.
        protectedKeychain = flag[0] == 1
    }

    override fun delete(name: String) {
        NativeLibrary.load()
        val status = KeychainNative.deleteDevice(service, name)
        if (status != 0) throw SecretStoreException(status)
    }
}
