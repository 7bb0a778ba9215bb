/*
 * Supplies the on-screen text for the security settings section as pairs passed to localized,
 * Portuguese first and English second. Each value is a property getter, so nothing is stored and
 * no text is kept from an earlier read.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.common.localized

/** Os textos da seção, resolvidos no idioma atual a cada leitura. */
object SecuritySettingsStrings {
    val TITLE get() = localized("Segurança", "Security")

    val ENCRYPTED get() = localized(
        "Os dados ficam criptografados neste Mac desde o primeiro uso, com uma chave que só existe no Keychain dele.",
        "Your data has been encrypted on this Mac since the first launch, with a key that exists only in its Keychain."
    )
    val PIN get() = localized("PIN ou senha", "PIN or password")
    val PIN_ON get() = localized("Ligado: o Aparte pede o PIN ao abrir", "On: Aparte asks for it when it opens")
    val PIN_OFF get() = localized("Desligado", "Off")
    /**
     * Touch ID is the same in both languages but still goes through localized, like every other
     * entry.
     */
    val TOUCH_ID get() = localized("Touch ID", "Touch ID")
    val TOUCH_ID_ON get() = localized("Ligado neste Mac", "On for this Mac")
    val TOUCH_ID_OFF get() = localized("Desligado", "Off")
    val TOUCH_ID_NEEDS_PIN get() = localized(
        "Crie um PIN primeiro: o Touch ID é um atalho para ele.",
        "Create a PIN first: Touch ID is a shortcut for it."
    )
    /**
     * Both language versions state the same three limits and the same FileVault advice, so editing
     * one means editing the other.
     */
    val LIMITS get() = localized(
        "A criptografia protege cópias da pasta, backups e outros programas. Ela não protege contra um programa malicioso que já controla o Mac enquanto o Aparte está aberto. Mantenha o FileVault ligado.",
        "Encryption protects copies of the folder, backups and other programs. It doesn't protect against malware that already controls the Mac while Aparte is open. Keep FileVault on."
    )
}
