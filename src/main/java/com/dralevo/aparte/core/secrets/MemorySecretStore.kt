package com.dralevo.aparte.core.secrets

/**
 * Armazenamento trivial de segredos em memória. Repetir `delete` aqui é seguro.
 */
class MemorySecretStore : SecretStore {
    private val secrets = mutableMapOf<SecretRef, String>()
    /**
     * Put overwrites an existing ref. Get returns null and delete does nothing for an unknown ref.
     */
    override suspend fun put(ref: SecretRef, secret: String) {
        secrets[ref] = secret
    }

    override suspend fun get(ref: SecretRef): String? = secrets[ref]
    override suspend fun delete(ref: SecretRef) {
        secrets.remove(ref)
    }
}
