/*
 * In-memory named keys held in a map. get and put copy arrays, so editing the passed-in or
 * returned arrays leaves stored keys unchanged.
 */
package com.dralevo.aparte.core.secrets

class MemoryDeviceKeys : DeviceKeys {
    val keys = mutableMapOf<String, ByteArray>()

    override fun get(name: String): ByteArray? = keys[name]?.copyOf()

    override fun put(
        name: String,
        key: ByteArray,
    ) {
        keys[name] = key.copyOf()
    }

    override fun delete(name: String) {
        keys.remove(name)
    }
}
