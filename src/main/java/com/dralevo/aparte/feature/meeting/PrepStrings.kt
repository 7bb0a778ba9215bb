/*
 * Localized Portuguese and English texts for the preparation chat and panel, each a getter that
 * calls localized on every read instead of storing a result. The two functions turn a PrepReply
 * into its button label and into the sentence sent for it, both through exhaustive when
 * expressions over the five values.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized

object PrepStrings {
    val TITLE: String get() = localized("Preparação com a IA", "Preparing with the AI")

    val MESSAGE: String get() =
        localized(
            "Converse com a IA para montar o contexto e se preparar. Quando a reunião começar, inicie a transcrição.",
            "Chat with the AI to build the context and get ready. When the meeting starts, start the transcription.",
        )

    val NO_PROVIDER: String get() =
        localized(
            "Sem provedor conectado, a preparação fica pausada. Você ainda pode iniciar a transcrição.",
            "With no provider connected, preparation is paused. You can still start the transcription.",
        )

    val QUESTION: String get() =
        localized(
            "Responda ou peça algo para a preparação",
            "Answer or ask something for the preparation",
        )

    val START: String get() = localized("Iniciar transcrição", "Start Transcription")

    /**
     * Delegates to CommonStrings, so this label follows the shared cancel text.
     */
    val CANCEL: String get() = CommonStrings.CANCEL

    val CANCEL_DESCRIPTION: String get() = localized("Cancelar a reunião", "Cancel the meeting")

    /**
     * Same Portuguese and English pair as PrepPrototypeStrings.PREP; editing one does not change
     * the other.
     */
    val PREP: String get() = localized("Preparação", "Preparation")

    val PREP_NONE: String get() = localized("Sem preparação.", "No preparation.")

    val PREP_FIELD: String get() = localized("Preparação da reunião", "Meeting preparation")

    /**
     * Matches PrepPrototypeStrings.PREP_HINT word for word in both languages.
     */
    val PREP_HINT: String get() =
        localized(
            "O contexto e a preparação vão para a IA durante a reunião. As anotações, não.",
            "The context and the preparation go to the AI during the meeting. Notes don't.",
        )

    /**
     * Quotes the START label literally in both languages, so a change to START should be mirrored
     * here.
     */
    val PREP_SAVED: String get() =
        localized(
            "Preparação salva no painel. Quando a reunião começar, use Iniciar transcrição.",
            "Preparation saved in the panel. When the meeting starts, use Start Transcription.",
        )

    // The short name of a reply, as shown on its button.
    fun label(reply: PrepReply): String =
        when (reply) {
            // There is no else branch, so adding a PrepReply value stops compilation until it gets
            // a label here and a message below.
            PrepReply.SKIP -> localized("Pular", "Skip")
            PrepReply.SAVE_CONTEXT -> localized("Salvar contexto", "Save Context")
            PrepReply.PREPARE -> localized("Sim, preparar", "Yes, Prepare")
            PrepReply.NOT_NOW -> localized("Agora não", "Not Now")
            PrepReply.SAVE_PREP -> localized("Salvar preparação", "Save Preparation")
        }

    // The sentence a reply sends as the user's message.
    fun message(reply: PrepReply): String =
        when (reply) {
            PrepReply.SKIP -> localized("Pule esta pergunta.", "Skip this question.")
            PrepReply.SAVE_CONTEXT -> localized("Salvei o contexto.", "I saved the context.")
            PrepReply.PREPARE -> localized("Sim, quero me preparar.", "Yes, I want to prepare.")
            PrepReply.NOT_NOW -> localized("Agora não.", "Not now.")
            PrepReply.SAVE_PREP -> localized("Salvei a preparação.", "I saved the preparation.")
        }
}
