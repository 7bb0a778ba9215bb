package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.localized

/**
 * User-facing strings for the audit chat, in Portuguese and English through
 * [localized].
 */
object AuditChatStrings {

    /**
     * These are getters, not stored values, so each read calls localized again and can follow a
     * change of language.
     */
    val TITLE: String get() = localized("Chat da auditoria", "Audit chat")

    val NO_MODEL: String get() = localized(
        "Nenhum modelo pronto. Conecte o Ollama ou um provedor em Ajustes › IA.",
        "No model is ready. Connect Ollama or a provider in Settings › AI.",
    )

    val REFUSED: String get() = localized(
        "O modelo não respondeu.",
        "The model did not answer.",
    )
}
