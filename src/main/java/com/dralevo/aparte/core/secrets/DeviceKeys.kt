/*
 * Contract for getting, putting and deleting byte-array keys by name.
 */
package com.dralevo.aparte.core.secrets

/** Named device-local keys. */
interface DeviceKeys {
    fun get(name: String): ByteArray?

    fun put(name: String, key: ByteArray)

    fun delete(name: String)
}
