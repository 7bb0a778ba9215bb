package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/**
 * Copy for encrypted backup export and restore, bilingual like the rest of the shell.
 * Each string is resolved on access so it follows the current language.
 */
internal object BackupStrings {
    /**
     * These are getters rather than stored values, so the text follows the language current at
     * each read, not at first access.
     */
    val EXPORT_TITLE: String
        get() = localized("Exportar c\u00f3pia cifrada", "Export Encrypted Copy")
    val RESTORE_TITLE: String
        get() = localized("Restaurar c\u00f3pia cifrada", "Restore Encrypted Copy")

    val FAILED: String
        get() = localized("N\u00e3o deu para fazer a c\u00f3pia.", "Couldn't make the copy.")
    /**
     * NOT_A_BACKUP is for a foreign file; DAMAGED is for an Aparte copy that is damaged or
     * altered.
     */
    val NOT_A_BACKUP: String
        get() = localized("Este arquivo n\u00e3o \u00e9 uma c\u00f3pia do Aparte.", "This file isn't an Aparte copy.")
    val DAMAGED: String
        get() = localized("A c\u00f3pia est\u00e1 danificada ou foi alterada.", "The copy is damaged or was changed.")
}
