/*
 * Supplies each user-facing text of the encrypted-copy form through getters that call localized
 * with a Portuguese and an English variant, so localized runs again on every read instead of once
 * when the object is created. Only saved takes an argument, placing the given path into both
 * variants.
 */
package com.dralevo.aparte.ui.security

import com.dralevo.aparte.core.common.localized

/** Texts of the encrypted-copy form, each given in Portuguese and English. */
object BackupFormStrings {
    val TITLE: String get() = localized("Cópia cifrada", "Encrypted Copy")
    val ABOUT: String get() = localized(
        "Uma cópia de todos os dados num arquivo só, cifrada por uma frase que você escolhe. Ela abre em qualquer Mac com o Aparte e a frase, sem depender do iCloud.",
        "A copy of all your data in one file, encrypted with a passphrase you choose. It opens on any Mac with Aparte and the passphrase, without iCloud.",
    )
    val EXPORT: String get() = localized("Exportar cópia cifrada…", "Export Encrypted Copy…")
    val RESTORE: String get() = localized("Restaurar uma cópia…", "Restore a Copy…")
    val PASSPHRASE: String get() = localized("Frase da cópia", "Copy passphrase")
    val CONFIRM: String get() = localized("Repita a frase", "Repeat the passphrase")
    /**
     * Tells the user the passphrase is kept nowhere, so a lost passphrase leaves the copy
     * unreadable.
     */
    val EXPORT_NOTE: String get() = localized(
        "A frase não fica guardada em lugar nenhum. Sem ela, a cópia não abre.",
        "The passphrase isn't stored anywhere. Without it, the copy doesn't open.",
    )
    val SAVE: String get() = localized("Exportar", "Export")
    val OPEN: String get() = localized("Restaurar", "Restore")
    val CANCEL: String get() = localized("Cancelar", "Cancel")
    /**
     * One of two failure texts: this one blames the passphrase, and FAILED covers any other
     * problem with the copy.
     */
    val WRONG: String get() = localized("A frase não abre esta cópia.", "The passphrase doesn't open this copy.")
    val FAILED: String get() = localized("Não deu para usar a cópia.", "Couldn't use the copy.")
    val ALERT_TITLE: String get() = localized(
        "Trocar os dados deste Mac pela cópia?",
        "Replace this Mac's data with the copy?",
    )
    /**
     * States that the replacement, including turning off the PIN and Touch ID, takes effect only
     * when the app opens again.
     */
    val ALERT_BODY: String get() = localized(
        "As reuniões, as notas, a memória e os ajustes deste Mac saem e dão lugar aos da cópia quando o Aparte abrir de novo. O PIN e o Touch ID saem também.",
        "This Mac's meetings, notes, memory and settings are replaced by the copy's when Aparte opens again. The PIN and Touch ID are turned off too.",
    )
    val REPLACE: String get() = localized("Trocar", "Replace")
    /**
     * Its wording pairs with QUIT: the copy is ready, and the user must restart the app to finish.
     */
    val STAGED: String get() = localized(
        "A cópia está pronta. Feche e abra o Aparte para terminar.",
        "The copy is ready. Quit and reopen Aparte to finish.",
    )
    val QUIT: String get() = localized("Sair do Aparte", "Quit Aparte")
    val WORKING: String get() = localized("Trabalhando…", "Working…")
    fun saved(path: String): String =
        localized("Cópia salva em $path.", "Copy saved to $path.")
}
