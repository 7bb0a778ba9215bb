/*
 * Immutable form snapshot whose getters recompute, from the fields on every read, whether the
 * chosen mode may proceed.
 */
package com.dralevo.aparte.ui.security

/** State of the encrypted-copy form. */
data class BackupFormState(
    val mode: BackupMode? = null,
    val path: String? = null,
    val passphrase: String = "",
    val confirm: String = "",
    val confirming: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val saved: String? = null,
    val staged: Boolean = false,
) {
    /**
     * Inclusive range: 8 and 200 characters pass, 7 fails.
     */
    val lengthOk get() = passphrase.length in 8..200
    val matches get() = passphrase == confirm
    val ready: Boolean
        get() = when (mode) {
            BackupMode.EXPORT -> !busy && lengthOk && matches
            // Restore skips the length and confirmation checks but needs a path.
            BackupMode.RESTORE -> !busy && passphrase.isNotEmpty() && path != null
            null -> false
        }
}
