/*
 * Divider labels are getters, so localized runs on every read instead of the object caching one
 * result.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

object PanelStrings {
    val SIDEBAR get() = localized("Divisor da barra lateral", "Sidebar Divider")
    val SIDE_PANEL get() = localized("Divisor do painel lateral", "Side Panel Divider")
    val NOTE_ASSISTANT get() = localized("Divisor do assistente", "Assistant Divider")
}
