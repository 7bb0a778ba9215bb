/*
 * Supplies each piece of on-screen text for the PIN setup and unlock screens as a Portuguese
 * variant and an English variant passed to localized. The properties are getters rather than
 * stored values, so each read calls localized again instead of keeping one cached string. Two
 * functions build sentences from data: length inserts a character count, and crack turns a
 * crack-time estimate in seconds into a coarse time span.
 */
package com.dralevo.aparte.ui.security

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.secrets.PinLevel

/** All user-facing copy for the PIN flows. */
object SecurityStrings {
    // ── Body text ────────────────────────────────────────────
    val RECOMMENDATION: String
        get() = localized(
            "Seus dados já ficam criptografados neste Mac. Para uma camada extra de proteção, recomendamos criar um PIN ou uma senha alfanumérica.",
            "Your data is already encrypted on this Mac. For an extra layer of protection, we recommend a PIN or an alphanumeric password.",
        )
    val EXTRA: String
        get() = localized(
            "Com o PIN, o Aparte pede a senha toda vez que abre, e a cópia do Keychain sozinha não abre mais os dados.",
            "With a PIN, Aparte asks for it every time it opens, and the Keychain item alone no longer opens your data.",
        )
    val DISCLAIMER: String
        get() = localized(
            "O Aparte não tem backup na nuvem da sua senha. Se você esquecer o PIN, seus dados não poderão ser recuperados.",
            "Aparte has no cloud backup of your PIN. If you forget it, your data can't be recovered.",
        )
    val TOUCH_ID_NOTE: String
        get() = localized(
            "O Touch ID é um atalho para o PIN neste Mac: ele não substitui o PIN, que continua valendo em outro Mac e se as digitais mudarem.",
            "Touch ID is a shortcut for the PIN on this Mac: it doesn't replace the PIN, which still works on another Mac and if your fingerprints change.",
        )

    // ── Buttons & labels ─────────────────────────────────────
    val CREATE: String get() = localized("Criar PIN ou senha", "Create a PIN or Password")
    /**
     * Labels for the four PinMode flows sit beside SKIP and TOUCH_ID_OFF, which have no PinMode
     * counterpart.
     */
    val CHANGE: String get() = localized("Trocar o PIN", "Change PIN")
    val REMOVE: String get() = localized("Desligar o PIN", "Turn Off PIN")
    val SKIP: String get() = localized("Continuar sem PIN", "Continue Without a PIN")
    val TOUCH_ID: String get() = localized("Usar o Touch ID", "Use Touch ID")
    val TOUCH_ID_OFF: String get() = localized("Desligar o Touch ID", "Turn Off Touch ID")
    val CURRENT: String get() = localized("PIN atual", "Current PIN")
    val NEW: String get() = localized("Novo PIN ou senha", "New PIN or password")
    val PIN: String get() = localized("PIN ou senha", "PIN or password")
    val CONFIRM: String get() = localized("Repita o PIN", "Repeat the PIN")
    val CANCEL: String get() = localized("Cancelar", "Cancel")
    val SAVE: String get() = localized("Salvar", "Save")
    val ENCRYPT: String get() = localized("Criptografar", "Encrypt")
    val ALERT_TITLE: String get() = localized("Proteger os dados com este PIN?", "Protect your data with this PIN?")
    val ALERT_BODY: String
        get() = localized(
            "O Aparte vai pedir este PIN sempre que for aberto. Se você esquecer o PIN, os dados serão perdidos.",
            "Aparte will ask for this PIN every time it opens. If you forget it, your data will be lost.",
        )

    // ── Errors ───────────────────────────────────────────────
    val WRONG_PIN: String get() = localized("PIN incorreto.", "Wrong PIN.")
    /**
     * FAILED is the generic message, while WRONG_PIN and TOUCH_ID_FAILED name a specific cause.
     */
    val FAILED: String get() = localized("Não deu para mudar a proteção.", "Couldn't change the protection.")
    val TOUCH_ID_FAILED: String get() = localized("O Touch ID não confirmou. Use o PIN.", "Touch ID didn't confirm. Use the PIN.")
    val MISMATCH: String get() = localized("Os dois campos não são iguais.", "The two fields don't match.")

    // ── Unlock screen ────────────────────────────────────────
    val UNLOCK_TITLE: String get() = localized("O Aparte está bloqueado", "Aparte is locked")
    val UNLOCK_BODY: String
        get() = localized(
            "Digite o PIN ou a senha para abrir seus dados.",
            "Enter your PIN or password to open your data.",
        )
    val UNLOCK: String get() = localized("Desbloquear", "Unlock")
    val UNLOCKING: String get() = localized("Abrindo…", "Opening…")
    val QUIT: String get() = localized("Sair", "Quit")

    /**
     * The 8 and 200 in both variants mirror the 8..200 range checked by PinFormState.lengthOk, so
     * a change to one must be made in the other as well. The count is inserted as given, so
     * length(5) gives "(5 now)" in English.
     */
    fun length(count: Int): String =
        localized("Use de 8 a 200 caracteres ($count agora).", "Use 8 to 200 characters ($count now).")

    /** Localized name of a strength level. */
    fun level(level: PinLevel): String = when (level) {
        // The when has no else branch, so adding a PinLevel value stops this from compiling until
        // the new value gets a name here.
        PinLevel.VERY_WEAK -> localized("Muito fraca", "Very weak")
        PinLevel.WEAK -> localized("Fraca", "Weak")
        PinLevel.FAIR -> localized("Razoável", "Fair")
        PinLevel.STRONG -> localized("Forte", "Strong")
        PinLevel.VERY_STRONG -> localized("Muito forte", "Very strong")
    }

    /** "Someone who copies this Mac's Keychain item would crack it
     *  <time span>." */
    fun crack(seconds: Double): String {
        // Bounds are checked from the top, and the first one the value is below wins. The cutoffs
        // are one hour, one day, 30 days, 365 days and 100 × 365 days, all in seconds. For
        // example, 5000 s is not below 3600 but is below 86_400, so it reads "in hours". Negative
        // input lands in the first branch.
        val span = when {
            seconds < 1 -> localized("na hora", "instantly")
            seconds < 3600 -> localized("em minutos", "in minutes")
            seconds < 86_400 -> localized("em horas", "in hours")
            seconds < 2_592_000 -> localized("em dias", "in days")
            seconds < 31_536_000 -> localized("em meses", "in months")
            // 3_153_600_000 is 100 × 31_536_000. NaN fails every comparison and falls through to
            // the centuries branch.
            seconds < 3_153_600_000.0 -> localized("em anos", "in years")
            else -> localized("em séculos", "in centuries")
        }
        // The span comes from its own localized call and is then placed into both variants of the
        // sentence.
        return localized(
            "Alguém com a cópia do Keychain deste Mac descobriria $span.",
            "Someone with this Mac's Keychain item would crack it $span.",
        )
    }
}
