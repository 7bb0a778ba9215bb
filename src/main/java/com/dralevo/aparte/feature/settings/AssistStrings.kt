/*
 * Gathers the texts for writing with an AI in an editor: labels for the code, preview and demo
 * views, the request field with its send, stop and undo actions, status lines, and the discard
 * confirmation. Most properties have custom getters that call localized with Portuguese then
 * English on each read. The three functions build their texts from the values passed in.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized

object AssistStrings {
    val CODE get() = localized("Código", "Code")

    val PREVIEW get() = localized("Visualização", "Preview")

    val DEMO get() = localized("Demo", "Demo")

    val DEMO_NOTE get() =
        localized(
            "Uma nota de exemplo feita com este modelo, com dados fictícios. Ela não é salva nem muda o modelo.",
            "A sample note made from this template, with made-up data. It isn't saved and doesn't change the template.",
        )

    val MODE get() = localized("Modo do editor", "Editor mode")

    val TITLE get() = localized("Escrever com a IA", "Write with AI")

    val INTRO get() =
        localized(
            "Peça mudanças com suas palavras, como “adicione uma seção de riscos” ou “deixe as instruções mais específicas”. A IA reescreve o rascunho, e nada é salvo até você clicar em Salvar.",
            "Ask for changes in your own words, like “add a section for risks” or “make the instructions more specific”. The AI rewrites the draft, and nothing is saved until you click Save.",
        )

    val NO_PROVIDER get() = localized("Conecte um provedor de IA para pedir ajuda na escrita. O editor funciona sem ele.", "Connect an AI provider to get help writing. The editor works without one.")

    val INPUT get() = localized("Pedido para a IA", "Request for the AI")

    val PLACEHOLDER get() = localized("Peça uma mudança…", "Ask for a change…")
    val SEND get() = localized("Enviar", "Send")

    val STOP get() = localized("Parar", "Stop")
    val UNDO get() = localized("Desfazer mudança da IA", "Undo AI Change")

    val MODEL get() = localized("Modelo", "Model")

    val GENERATING get() = localized("Gerando…", "Generating…")

    /** The Send tooltip, with its keycap. */
    val SEND_HELP get() = localized("Envia o pedido à IA", "Sends the request to the AI") + " (↩)"

    val CHANGED get() = localized("Mudança aplicada ao rascunho.", "Change applied to the draft.")

    /**
     * Ends in a colon, so any text shown right after it reads as its continuation.
     */
    val NOT_APPLIED get() = localized("A versão sugerida não foi aplicada:", "The suggested version wasn't applied:")

    val PREVIEW_EMPTY get() = localized("Nada para mostrar.", "Nothing to show.")

    val CHAT get() = localized("Conversa com a IA", "Conversation with the AI")

    val HEADER get() = localized("Cabeçalho", "Header")

    val DISCARD_TITLE get() = localized("Descartar as alterações?", "Discard your changes?")

    val DISCARD_BODY get() = localized("O que você mudou e a conversa com a IA se perdem.", "What you changed and the conversation with the AI are lost.")

    val DISCARD get() = localized("Descartar", "Discard")

    val KEEP get() = localized("Continuar editando", "Keep Editing")

    /**
     * Reuses the shared copy label from CommonStrings instead of having its own text, so it always
     * matches that label.
     */
    val COPY get() = CommonStrings.COPY

    val COPY_MESSAGE get() = localized("Copiar mensagem", "Copy Message")

    /** The request text prefixed with its author. */
    fun request(text: String) = localized("Você: $text", "You: $text")

    /**
     * Joins TITLE and the model name with a middle dot and drops a null model. In English, null
     * gives "Write with AI", and "X" gives "Write with AI · X".
     */
    fun badge(model: String?) = listOfNotNull(TITLE, model).joinToString(" · ")

    /** The status line naming which model answered. */
    fun model(name: String) = localized("Modelo: $name", "Model: $name")
}
