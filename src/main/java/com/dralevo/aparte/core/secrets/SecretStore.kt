package com.dralevo.aparte.core.secrets

// Stores, reads and deletes secrets by reference.
interface SecretStore {
    suspend fun put(ref: SecretRef, secret: String)
    /**
     * A null result means no secret is returned for ref.
     */
    suspend fun get(ref: SecretRef): String?
    suspend fun delete(ref: SecretRef)
}
