package com.dralevo.aparte.core.storage

/**
 * Whole-archive operations on the local data.
 */
interface LocalData {
    /** Erase all local data. */
    suspend fun eraseAll()

    /** Compact the local storage. */
    suspend fun compact()
}
