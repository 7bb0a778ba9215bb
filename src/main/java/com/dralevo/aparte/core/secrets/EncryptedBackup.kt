package com.dralevo.aparte.core.secrets

/** The passphrase-encrypted export/restore round. */
interface EncryptedBackup {
    /**
     * restore takes a path such as the one chooseRestore returns.
     */
    suspend fun export(passphrase: String): BackupResult

    /** Ask which export to restore. Null when the user backs out. */
    suspend fun chooseRestore(): String?

    suspend fun restore(
        path: String,
        passphrase: String,
    ): BackupResult

    fun quit()
}
