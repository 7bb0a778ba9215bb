/*
 * Holds constant string tags for the backup form's fields, submit button, alert and staged notice.
 */
package com.dralevo.aparte.ui.security

/** The encrypted-backup form's tags. */
object BackupTags {
    const val PASSPHRASE = "backup-passphrase"
    const val CONFIRM = "backup-confirm"
    const val SUBMIT = "backup-submit"
    const val ALERT = "backup-alert"
    const val STAGED = "backup-staged"
}
