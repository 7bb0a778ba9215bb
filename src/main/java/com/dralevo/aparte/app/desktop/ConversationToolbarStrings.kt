package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/**
 * Strings da barra contextual superior da conversa. Os textos do menu
 * (`MenuStrings`) e dos painéis (`SidePanelStrings`) são reaproveitados.
 */
object ConversationToolbarStrings {
    /**
     * These are getters, so each read picks up the current language.
     */
    val NOTES: String get() = SidePanelStrings.NOTES
    val NEW_NOTE: String get() = MenuStrings.NEW_NOTE
    val COPY: String get() = MenuStrings.COPY_TRANSCRIPT
    val EXPORT: String get() = MenuStrings.EXPORT
    /**
     * Only MORE and CLOSE have text of their own; the rest delegate.
     */
    val MORE: String get() = localized("Mais", "More")
    val INFO: String get() = SidePanelStrings.INFO
    val RENAME: String get() = MenuStrings.RENAME
    val DELETE: String get() = MenuStrings.DELETE
    val CLOSE: String get() = localized("Fechar reunião", "Close Meeting")

    /** Acrescenta o atalho ao texto, entre parênteses. */
    fun shortcut(text: String, keys: String) = "$text ($keys)"
}
