/*
 * Manages the audit log's SQLite file. Its key is derived from the data key rather than being the
 * data key itself. open picks one of three stores: an in-memory database when fake, a plain file
 * when there is no data key, or an encrypted file otherwise. rekey runs during key rotation. Files
 * that cannot be opened or rekeyed are renamed aside with their SQLite companions, so the next
 * open starts an empty log. Every driver built on a file passes through secure.
 */
package com.dralevo.aparte.app.desktop

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.audit.db.AuditDatabase
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.secrets.vault.Kdf
import com.dralevo.aparte.core.storage.EncryptedDatabase
import java.io.File
import java.util.Properties

/** Where and under what key the audit log lives. */
object DesktopAudit {
    const val ACTION_RESET = "reset"

    /**
     * Changing this label changes every derived key, so existing logs would fail to open and be
     * set aside.
     */
    private val INFO = "aparte-audit-v1".encodeToByteArray()

    /**
     * What opening the log found. [reset] means the old file was set aside and an empty one
     * started in its place.
     */
    class Opened(val driver: SqlDriver, val reset: Boolean)

    fun key(data: ByteArray): ByteArray = Kdf.hkdf(data, INFO)

    fun open(
        directories: AppDirectories,
        data: ByteArray?,
        fake: Boolean,
    ): Opened {
        if (fake) return Opened(JdbcSqliteDriver("jdbc:sqlite:", Properties(), AuditDatabase.Schema), reset = false)
        val file = directories.audit
        if (data == null) return Opened(plain(file), reset = false)
        val key = key(data)
        // Any exception, not only a wrong key, sets the files aside. If the second open also
        // fails, its exception propagates.
        return try {
            Opened(secure(EncryptedDatabase.open(file.path, key, AuditDatabase.Schema)), reset = false)
        } catch (e: Exception) {
            setAside(file)
            Opened(secure(EncryptedDatabase.open(file.path, key, AuditDatabase.Schema)), reset = true)
        }
    }

    fun rekey(
        directories: AppDirectories,
        old: ByteArray,
        new: ByteArray,
    ) {
        val file = directories.audit
        // A missing log, or one still in plaintext, needs no rekey.
        if (!file.isFile || EncryptedDatabase.plaintext(file)) return
        val next = key(new)
        val reached = runCatching { EncryptedDatabase.check(file, next) }.isSuccess
        // A failed rekey does not stop rotation. The files are set aside instead, and the next
        // open starts a fresh log.
        if (!reached) runCatching { EncryptedDatabase.rekey(file, key(old), next) }.onFailure { setAside(file) }
    }

    fun delete(directories: AppDirectories) {
        listOf("", "-journal", "-wal", "-shm").forEach { suffix -> File(directories.audit.path + suffix).delete() }
    }

    private fun setAside(file: File) {
        listOf("", "-journal", "-wal", "-shm").forEach { suffix ->
            val from = File(file.path + suffix)
            // For example, "audit.db-wal" becomes "audit.db.unreadable-wal", keeping each
            // companion paired with its main file.
            if (from.exists()) from.renameTo(File(file.parentFile, "${file.name}.unreadable$suffix"))
        }
    }

    private fun plain(file: File): SqlDriver {
        // Creates the parent folder on first run so SQLite can create the file.
        file.parentFile?.mkdirs()
        return secure(
            JdbcSqliteDriver(
                "jdbc:sqlite:${file.path}",
                Properties().also { it.put("foreign_keys", "true") },
                AuditDatabase.Schema,
            ),
        )
    }

    private fun secure(driver: SqlDriver): SqlDriver {
        // SQLite then overwrites deleted content, and foreign keys are enforced on this
        // connection.
        driver.execute(null, "PRAGMA secure_delete = ON", 0)
        driver.execute(null, "PRAGMA foreign_keys = ON", 0)
        return driver
    }
}
