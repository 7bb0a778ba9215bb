package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.mac.MacTouchId
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.secrets.BiometricKeys
import com.dralevo.aparte.core.secrets.DeviceKeys
import com.dralevo.aparte.core.secrets.vault.DataVault
import java.io.File
import javax.swing.JOptionPane

/**
 * Opens the data at start. A staged restore is put in place first; then the vault is handed back
 * locked when a PIN guards it, or opened and prepared. Data that the keys held can't read is set
 * aside and started anew only when [confirm] (title, message, action) agrees; otherwise the start
 * quits.
 */
class DataOpening(
    private val directories: AppDirectories,
    private val keys: DeviceKeys,
    private val confirm: (String, String, String) -> Boolean = ::askReset,
    private val biometric: BiometricKeys? = MacTouchId.keys,
) {
    fun open(): DataOpened {
        val vault = DataVault(directories.data, keys)
        DataRestore(directories, keys).apply(vault)
        if (vault.locked()) return DataOpened.Locked(vault)
        return try {
            DataOpened.Ready(DataProtection(vault, DataStartup(directories, vault, biometric).prepare(), keys))
        } catch (e: Exception) {
            if (!DataStartup.unreadable(e)) throw e
            if (!confirm(DataOpeningStrings.TITLE, DataOpeningStrings.MESSAGE, DataOpeningStrings.RESET)) {
                return DataOpened.Quit
            }
            // The unreadable files are kept under another name, never deleted.
            val aside = ".unreadable-${System.currentTimeMillis()}"
            listOf(directories.database, vault.file).forEach { it.renameTo(File(it.path + aside)) }
            open()
        }
    }
}

private fun askReset(title: String, message: String, action: String): Boolean =
    JOptionPane.showOptionDialog(
        null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
        arrayOf(action, DataOpeningStrings.QUIT), DataOpeningStrings.QUIT,
    ) == 0

private object DataOpeningStrings {
    val TITLE: String get() = localized("Não dá para abrir os dados", "Can't open the data")
    val MESSAGE: String
        get() = localized(
            "As chaves deste Mac não abrem os dados do Aparte. Dá para guardá-los à parte e começar de novo.",
            "This Mac's keys don't open Aparte's data. They can be set aside to start anew.",
        )
    val RESET: String get() = localized("Começar de novo", "Start Anew")
    val QUIT: String get() = localized("Sair", "Quit")
}
