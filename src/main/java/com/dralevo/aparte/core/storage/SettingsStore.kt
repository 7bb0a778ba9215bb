/*
 * Defines a string key/value settings contract: a key can be observed as a flow or read once.
 */
package com.dralevo.aparte.core.storage

import kotlinx.coroutines.flow.Flow

/** Small key/value settings store. */
interface SettingsStore {
    fun observe(key: String): Flow<String?>

    suspend fun get(key: String): String?

    suspend fun set(key: String, value: String?)
}
