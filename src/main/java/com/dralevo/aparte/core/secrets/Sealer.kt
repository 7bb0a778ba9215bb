package com.dralevo.aparte.core.secrets

// Seals and opens byte arrays.
interface Sealer {
    suspend fun seal(plain: ByteArray): ByteArray

    /**
     * Takes bytes produced by seal and returns the plain bytes, or null when they cannot be opened.
     */
    suspend fun open(sealed: ByteArray): ByteArray?

    suspend fun forget()
}
