/*
 * In-memory EncryptedBackup that records every export passphrase and keeps the latest, then stages
 * a restore only when its passphrase matches that one. While passphrase is null, every restore
 * returns WrongPassphrase.
 */
package com.dralevo.aparte.core.secrets

class MemoryEncryptedBackup(
    var chosen: String? = "/tmp/Aparte.aparte",
) : EncryptedBackup {
    val exported = mutableListOf<String>()
    val restored = mutableListOf<Pair<String, String>>()
    var passphrase: String? = null
    var quits = 0
        private set

    override suspend fun export(passphrase: String): BackupResult {
        exported += passphrase
        this.passphrase = passphrase
        // Returns this fixed path, not the value of chosen.
        return BackupResult.Saved("/tmp/Aparte.aparte")
    }

    override suspend fun chooseRestore(): String? = chosen

    override suspend fun restore(path: String, passphrase: String): BackupResult =
        if (passphrase == this.passphrase) {
            restored += path to passphrase
            BackupResult.Staged
        } else {
            BackupResult.WrongPassphrase
        }

    override fun quit() {
        // quit only counts its calls.
        quits++
    }
}
