/*
 * Builds the chat's bilingual user-facing messages by passing a Portuguese and an English text to
 * localized. The noun phrases (MEMORY, skill, type, agent, template) already carry a definite
 * article, so they slot into the result sentences as what. Properties use get(), so each read
 * calls localized again instead of caching a value.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.localized

/**
 * Mensagens do chat para o usuário, bilíngues, prontas para exibir.
 */
object ChatEditStrings {

    // Os editáveis, com artigo definido.
    val MEMORY get() = localized("a Memória", "the Memory")
    /**
     * The name goes inside curly quotes; the phrase is meant as the what of the result messages
     * below.
     */
    fun skill(name: String) = localized("a skill “$name”", "the skill “$name”")
    fun type(name: String) = localized("o tipo de reunião “$name”", "the meeting type “$name”")
    fun agent(name: String) = localized("o assistente “$name”", "the assistant “$name”")
    fun template(name: String) = localized("o modelo de nota “$name”", "the note template “$name”")

    // Resultado.
    fun updated(what: String) = localized("Atualizei $what.", "I updated $what.")
    fun created(what: String) = localized("Criei $what.", "I created $what.")
    fun unchanged(what: String) = localized("Nada mudou em $what.", "Nothing changed in $what.")
    /**
     * Problems are joined with "; " before the final period, e.g. ["a", "b"] gives "…: a; b."
     */
    fun invalid(what: String, problems: List<String>) = localized(
        "Não consegui salvar $what: ${problems.joinToString("; ")}.",
        "I couldn't save $what: ${problems.joinToString("; ")}.",
    )
    fun notFound(kind: String, query: String) =
        localized("Não encontrei $kind “$query”.", "I didn't find $kind “$query”.")

    // Os substantivos, com artigo definido, para [notFound].
    val SKILL_KIND get() = localized("a skill", "the skill")
    val TYPE_KIND get() = localized("o tipo de reunião", "the meeting type")
    val AGENT_KIND get() = localized("o assistente", "the assistant")
    val TEMPLATE_KIND get() = localized("o modelo de nota", "the note template")

    // Pedido sem mudança e Memória ainda não carregada.
    val NO_CHANGE get() = localized("Diga o que mudar.", "Say what to change.")
    val MEMORY_OFF get() = localized("A Memória ainda não carregou.", "The Memory hasn't loaded yet.")
}
