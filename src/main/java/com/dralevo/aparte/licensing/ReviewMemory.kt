package com.dralevo.aparte.licensing

/**
 * Read/write access to stored string values by key.
 */
interface ReviewMemory {
    /**
     * Nullable return; the interface declares no meaning for a null result.
     */
    suspend fun read(key: String): String?
    suspend fun write(key: String, value: String?)
}
