package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.secrets.BackupResult
import com.dralevo.aparte.core.secrets.EncryptedBackup

/**
 * Wraps an [EncryptedBackup] so that every export and restore is recorded in the audit log.
 * Other calls pass straight through to the delegate.
 */
class AuditedBackup(
    private val delegate: EncryptedBackup,
    private val audit: AuditLog,
) : EncryptedBackup {
    override suspend fun export(passphrase: String): BackupResult {
        // The delegate runs first and its result is recorded whatever the outcome, including
        // canceled or a wrong passphrase.
        val result = delegate.export(passphrase)
        audit.record(AuditRecords.backup("backup_exported", result))
        return result
    }

    override suspend fun restore(
        path: String,
        passphrase: String,
    ): BackupResult {
        // The restore path passed in is not recorded, because only a Saved result adds a path.
        val result = delegate.restore(path, passphrase)
        audit.record(AuditRecords.backup("backup_restored", result))
        return result
    }

    /**
     * Choosing a file and quitting are not audited.
     */
    override suspend fun chooseRestore(): String? = delegate.chooseRestore()

    override fun quit() = delegate.quit()
}
