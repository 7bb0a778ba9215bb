package com.dralevo.aparte.app.desktop

/** Identificadores estáveis dos controles da barra superior da conversa. */
object ConversationToolbarTags {
    /**
     * Changing a value breaks lookups by tag, so keep each one unique.
     */
    const val NOTES = "toolbar-notes"
    const val NEW_NOTE = "toolbar-new-note"
    const val INFO = "toolbar-info"
    const val MORE = "toolbar-more"
    const val CLOSE = "toolbar-close"
}
