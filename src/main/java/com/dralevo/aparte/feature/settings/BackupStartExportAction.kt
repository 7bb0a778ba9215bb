package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ui.security.BackupPresenter

/**
 * Usable wherever a no-argument callback is expected; each call starts an export.
 */
class BackupStartExportAction(private val presenter: BackupPresenter) : () -> Unit {
    override fun invoke() {
        presenter.startExport()
    }
}
