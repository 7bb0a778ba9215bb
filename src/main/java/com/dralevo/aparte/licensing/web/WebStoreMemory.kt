package com.dralevo.aparte.licensing.web

/**
 * Key-value string storage provided to the web store by its host.
 */
interface WebStoreMemory {
    /**
     * Null from read means nothing is stored; write also accepts null.
     */
    suspend fun read(key: String): String?

    suspend fun write(key: String, value: String?)
}
