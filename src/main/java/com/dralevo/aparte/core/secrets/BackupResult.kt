/*
 * Outcomes of an encrypted backup export or restore; only Saved and Failed carry a path or
 * message.
 */
package com.dralevo.aparte.core.secrets

/** What an encrypted-backup round did. */
sealed interface BackupResult {
    data class Saved(val path: String) : BackupResult

    data object Staged : BackupResult

    data object WrongPassphrase : BackupResult

    data object Canceled : BackupResult

    data class Failed(val message: String) : BackupResult
}
