/*
 * Supplies the side panels' titles, the close-button label and the placeholder texts, each one a
 * Portuguese string localized with its English form on every read.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/** The texts of the meeting window's side panels (notes, info). */
internal object SidePanelStrings {
    val NOTES get() = "Anotações".localized("Notes")
    val INFO get() = "Informações".localized("Info")
    val CLOSE get() = "Fechar painel".localized("Close Panel")
    val SOON get() = "Em breve".localized("Coming soon")
    val INFO_MESSAGE get() = "Os detalhes da reunião vão aparecer aqui.".localized(
        "The meeting details will appear here.",
    )
}
