/*
 * Supplies the user-facing texts of the assistant chat, each built by localized from a Portuguese
 * and an English variant. Most describe what a request carried: the question, the search passages,
 * the command guide, memory, folder summaries, the placeholder masking and the text of read files.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.localized

/** Os textos do assistente de conversar, no idioma do app. */
object ChatStrings {
    /**
     * A count of 0 and a count of 1 each have their own wording. Any other count takes the plural
     * form with the number inlined, so 3 gives "Searched the Mac · 3 passages".
     */
    fun searched(count: Int) =
        when (count) {
            0 -> localized("Buscou no Mac · nada", "Searched the Mac · nothing")
            1 -> localized("Buscou no Mac · 1 trecho", "Searched the Mac · 1 passage")
            else -> localized("Buscou no Mac · $count trechos", "Searched the Mac · $count passages")
        }

    /**
     * Declared with a getter and no backing field, so localized runs again on every read rather
     * than once.
     */
    val SENT_QUESTION: String
        get() =
            localized("A pergunta, esta conversa e o dia, a hora e o fuso de agora",
                "The question, this conversation and the current day, time and time zone")

    val SENT_TERMS: String
        get() =
            localized("Antes da busca, só a pergunta, para o modelo devolver os termos a buscar",
                "Before the search, only the question, so the model returns the words to search for")

    fun sentPassages(count: Int) =
        localized("Os $count trechos que a busca no Mac achou, com o título, o dia, a hora e quem falou",
            "The $count passages that the search on the Mac found, with the title, day, time and speaker")

    val SENT_GUIDE: String
        get() =
            localized("O guia dos comandos do app e os nomes do catálogo de edição",
                "The guide to the app's commands and the names in the edit catalog")

    val SENT_MEMORY: String
        get() =
            localized("O MEMORY.md, porque “Usar memória” está ligado",
                "MEMORY.md, because “Use Memory” is on")

    val SENT_FOLDERS: String
        get() =
            localized("Uma linha sobre cada pasta, do resumo que o Aparte guarda",
                "One line about each folder, from the summary Aparte keeps")

    val SENT_GUARD: String
        get() =
            localized("Antes de sair, e-mails, telefones, chaves e os termos que você escolheu ocultar viram marcadores",
                "Before leaving, emails, phone numbers, keys and the terms you chose to hide become placeholders")

    /**
     * Names are joined with the default ", " separator of joinToString. An empty list leaves the
     * sentence ending right after "from".
     */
    fun sentFiles(names: List<String>) =
        localized("O texto lido neste Mac de ${names.joinToString()}",
            "The text read on this Mac from ${names.joinToString()}")
}
