/*
 * Outcome of opening the data: ready with its protection, locked with its vault, or quit.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.DataVault

sealed interface DataOpened {
    data class Ready(val protection: DataProtection) : DataOpened
    data class Locked(val vault: DataVault) : DataOpened
    data object Quit : DataOpened
}
