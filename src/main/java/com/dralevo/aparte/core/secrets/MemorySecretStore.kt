package com.dralevo.aparte.core.secrets

/**
 * Armazenamento trivial de segredos em memória. Repetir `delete` aqui é seguro.
 */
class MemorySecretStore : SecretStore {
    private val secrets = mutableMapOf<String, String>()
    /**
     * Put overwrites an existing ref. Get returns null and delete does nothing for an unknown ref.
     */
    override suspend fun put(ref: String, secret: String) {
        secrets[ref] = secret
    }

    override suspend fun get(ref: String): String? = secrets[ref]
    override suspend fun delete(ref: String) {
        secrets.remove(ref)
    }
}
