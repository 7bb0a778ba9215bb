package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ui.security.BackupPresenter

/**
 * Usable wherever a no-argument callback is expected; each call quits the backup flow.
 */
class BackupQuitAction(private val presenter: BackupPresenter) : () -> Unit {
    override fun invoke() {
        presenter.quit()
    }
}
