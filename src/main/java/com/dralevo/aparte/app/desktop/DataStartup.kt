package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.secrets.BiometricKeys
import com.dralevo.aparte.core.secrets.vault.DataVault
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.secrets.vault.VaultException
import com.dralevo.aparte.core.storage.DatabaseKeyException
import com.dralevo.aparte.core.storage.EncryptedDatabase
import java.io.File

/**
 * Brings the vault to a usable state: the data key, the sealed sidecar files, and a
 * pending move to a new key.
 */
class DataStartup(
    private val directories: AppDirectories,
    private val vault: DataVault,
    private val biometric: BiometricKeys? = null,
) {
    /**
     * Uses the caller's already unlocked key if given, otherwise opens the vault. The returned key
     * is the one in force after any rotation done here.
     */
    fun prepare(unlocked: ByteArray? = null, pin: String? = null): DataKey {
        val key = unlocked ?: vault.open()
        // Rotation runs only with a PIN in hand or when no PIN is set, because finishRotation
        // takes the PIN. Otherwise the old key stays in use and the rotation stays pending for a
        // later call.
        val current = if (vault.rotationPending() && (pin != null || !vault.hasPin())) {
            rotate(key, pin)
        } else {
            key
        }
        // A failed retire is ignored and startup goes on.
        runCatching { vault.retire() }
        // Sealing runs after rotation so files are sealed under the key now in force. A missing
        // slot also triggers it.
        if (vault.slots()["sealed"] != SEALED_VERSION) {
            seal(SealedFiles(current))
            vault.mark("sealed", SEALED_VERSION)
        }
        val database = directories.database
        // A plaintext database is not checked. A check failure is not caught, so it leaves prepare
        // without a DataKey.
        if (database.isFile && !EncryptedDatabase.plaintext(database)) {
            EncryptedDatabase.check(database, current)
        }
        directories.editing.deleteRecursively()
        return DataKey(current)
    }

    /** Seals every protected file that the given key cannot read yet. */
    private fun seal(seal: SealedFiles) {
        folders().forEach { folder ->
            files(folder).forEach { file ->
                if (!seal.readable(file)) seal.sealFile(file, file)
            }
        }
    }

    private fun folders(): List<File> =
        listOf(
            directories.notes,
            directories.skills,
            directories.meetingTypes,
            directories.memory,
            directories.noteTemplates,
        )

    private fun files(folder: File): List<File> {
        if (!folder.isDirectory) return emptyList()
        // Sealed sidecars and temporary files are skipped so they are never sealed themselves.
        return folder.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".seal") && !it.name.endsWith(".tmp") }
            .toList()
    }

    /** Moves the database, the audit log and the sealed files to the new key, then commits
     *  the rotation in the vault.
     *
     *  The database is rekeyed only if it does not already open with the new key. A file the
     *  new key cannot read is re-wrapped from the old key when that one reads it, and sealed
     *  under the new key when it is not sealed at all. */
    private fun rotate(old: ByteArray, pin: String?): ByteArray {
        val next = vault.beginRotation()
        val database = directories.database
        if (database.isFile && !EncryptedDatabase.plaintext(database)) {
            // If the database already opens with the new key, rekeying is skipped. A rerun after
            // an interrupted rotation therefore does not rekey twice.
            val reached = runCatching { EncryptedDatabase.check(database, next) }.isSuccess
            if (!reached) EncryptedDatabase.rekey(database, old, next)
        }
        DesktopAudit.rekey(directories, old, next)
        val from = SealedFiles(old)
        val to = SealedFiles(next)
        folders().forEach { folder ->
            files(folder).forEach { file ->
                if (!to.readable(file)) {
                    if (from.readable(file)) {
                        to.writeBytes(file, from.readBytes(file))
                    } else if (!to.sealed(file)) {
                        to.sealFile(file, file)
                    }
                }
            }
        }
        // The rotation is committed only after every file has moved. A stop before this point
        // leaves it pending, and a rerun skips the work already done.
        vault.finishRotation(old, next, pin, biometric)
        return next
    }

    companion object {
        /**
         * Version recorded in the vault once the data files have been sealed, so sealing
         * runs only once.
         */
        const val SEALED_VERSION = "1"

        /**
         * Whether the error means the data cannot be opened with the keys held.
         */
        fun unreadable(e: Throwable): Boolean =
            e is DatabaseKeyException || e is VaultException
    }
}
