/*
 * Holds the waitlist menu item and dialog copy; each getter calls localized on every read, so the
 * text follows the app's current language.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/** Copy for the beta waitlist. */
internal object BetaStrings {
    val MENU: String get() = localized("Entrar na lista de espera…", "Join the Waitlist…")
    val TITLE: String get() = localized("Lista de espera", "Waitlist")
    val BODY: String
        get() = localized(
            "O Aparte está em beta. Entre na lista de espera para saber quando os planos abrirem.",
            "Aparte is in beta. Join the waitlist to hear when the plans open.",
        )
    val CANCEL: String get() = localized("Cancelar", "Cancel")
    val GO: String get() = localized("Entrar na lista", "Join")
}
