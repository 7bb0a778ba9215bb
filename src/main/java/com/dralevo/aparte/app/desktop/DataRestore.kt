package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.secrets.DeviceKeys
import com.dralevo.aparte.core.secrets.vault.BackupFile
import com.dralevo.aparte.core.secrets.vault.DataVault
import java.io.File

/**
 * Puts an encrypted copy back in place. [stage] unpacks it beside the data and keeps its data key
 * in the vault, wrapped under the device key; [apply], at the next start and before anything is
 * open, moves the unpacked files in and adopts that key, so the restored data opens as it was
 * saved.
 */
class DataRestore(private val directories: AppDirectories, private val keys: DeviceKeys) {
    private val staging: File get() = File(directories.data, STAGING)

    /** Unpacks [file] with [passphrase]; a wrong passphrase throws before anything is kept. */
    fun stage(file: File, passphrase: String) {
        staging.deleteRecursively()
        val dek = BackupFile.read(file, passphrase, staging)
        val vault = DataVault(directories.data, keys)
        vault.mark(SLOT, vault.wrap(dek, vault.deviceKey(), SLOT))
    }

    /** Moves a staged copy into place; does nothing when none is staged. */
    fun apply(vault: DataVault) {
        val wrapped = vault.slots()[SLOT] ?: return
        if (!staging.isDirectory) return vault.mark(SLOT, null)
        val dek = vault.unwrap(wrapped, vault.deviceKey(), SLOT)
        FOLDERS.forEach { File(directories.data, it).deleteRecursively() }
        listOf("", "-wal", "-shm").forEach { File(directories.database.path + it).delete() }
        staging.listFiles()?.forEach { it.renameTo(File(directories.data, it.name)) }
        staging.deleteRecursively()
        // The copy's key replaces the vault, and with it the slots of the replaced data.
        vault.adopt(dek)
    }

    companion object {
        /** The data folders a copy holds, beside the database. */
        val FOLDERS = listOf("notes", "skills", "meeting-types", "memory", "note-templates")

        private const val STAGING = ".restore"
        private const val SLOT = "restore"
    }
}
