/*
 * Supplies the name-suggestion UI with texts, each given as a Portuguese and an English pair
 * through localized. status turns a NamingStatus into a one-line message, using the Finished
 * result to choose between the suggested, none-found, nothing-to-name and failed wordings. chip
 * and tip describe a single NameSuggestion, and both change their wording when the suggestion
 * carries a memory value.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.SpeakerNamingResult
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.NameSuggestion

/** Texts for the AI speaker-name suggestions. */
object SuggestionStrings {
    val RUNNING get() = localized("Procurando nomes na conversa…", "Looking for names in the conversation…")
    val NONE_FOUND get() = localized("Nenhum nome encontrado na conversa nem na memória.", "No names found in the conversation or in memory.")
    val NOTHING_TO_NAME get() = localized("Todas as pessoas já têm nome ou sugestão.", "Everyone already has a name or a suggestion.")
    val ACCEPT_ALL get() = localized("Aceitar todos", "Accept All")
    /**
     * The dismiss label reuses the shared OK text instead of its own pair.
     */
    val DISMISS get() = CommonStrings.OK
    val EDIT get() = localized("Editar…", "Edit…")
    val FROM_MEMORY get() = localized("da memória", "from memory")

    /** Label of the suggestion chip on the speaker's card. */
    fun chip(suggestion: NameSuggestion): String =
        if (suggestion.memory == null) "${suggestion.name}?" else "${suggestion.name}? · $FROM_MEMORY"

    /**
     * Only a count of 1 takes the singular wording; any other count, 0 included, uses the plural,
     * so 3 gives "3 names suggested by AI…".
     */
    fun suggested(count: Int): String =
        if (count == 1) localized(
            "1 nome sugerido pela IA. Confira ao lado do nome da pessoa.",
            "1 name suggested by AI. Review it next to the person.",
        ) else localized(
            "$count nomes sugeridos pela IA. Confira ao lado do nome de cada pessoa.",
            "$count names suggested by AI. Review them next to each person.",
        )

    fun failed(reason: String): String = localized(
        "Não foi possível sugerir os nomes. $reason",
        "Couldn't suggest the names. $reason",
    )

    fun status(status: NamingStatus): String = when (status) {
        NamingStatus.Running -> RUNNING
        is NamingStatus.Finished -> when (val result = status.result) {
            is SpeakerNamingResult.Suggested -> suggested(result.count)
            SpeakerNamingResult.NoneFound -> NONE_FOUND
            SpeakerNamingResult.NothingToName -> NOTHING_TO_NAME
            is SpeakerNamingResult.Failed -> failed(result.reason)
        }
    }

    fun accept(name: String): String = localized("Aceitar “$name”", "Accept “$name”")
    fun reject(name: String): String = localized("Recusar “$name”", "Reject “$name”")

    fun tip(suggestion: NameSuggestion): String {
        // When model is set, who becomes " (model)"; otherwise it is empty and the text just says
        // "AI".
        val who = suggestion.model?.let { " ($it)" }.orEmpty()
        val memory = suggestion.memory
        // A memory-based suggestion takes this branch, so its evidence turns are never shown.
        if (memory != null) return localized(
            "Nome sugerido pela IA$who a partir da sua memória: “$memory”. Ninguém disse esse nome na reunião.",
            "Name suggested by AI$who from your memory: “$memory”. Nobody said this name in the meeting.",
        )
        // Evidence numbers become "#"-prefixed items joined by commas, so [2, 5] yields "#2, #5";
        // empty evidence leaves the list blank.
        val turns = suggestion.evidence.joinToString(", ") { "#$it" }
        return localized(
            "Nome sugerido pela IA$who, dito na reunião nos trechos $turns",
            "Name suggested by AI$who, said in the meeting in turns $turns",
        )
    }
}
