package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.localized

/** Os textos do assistente de conversar, no idioma do app. */
object ChatStrings {
    /**
     * Zero and one get their own wording. Every other count, including a negative one, uses the
     * plural form with the number.
     */
    fun searched(count: Int) =
        when (count) {
            0 -> "Buscou no Mac · nada".localized("Searched the Mac · nothing")
            1 -> "Buscou no Mac · 1 trecho".localized("Searched the Mac · 1 passage")
            else -> "Buscou no Mac · $count trechos".localized("Searched the Mac · $count passages")
        }

    /**
     * Each text is a getter, so it is resolved again on every read and follows the app's current
     * language.
     */
    val SENT_QUESTION: String
        get() =
            "A pergunta, esta conversa e o dia, a hora e o fuso de agora"
                .localized("The question, this conversation and the current day, time and time zone")

    val SENT_TERMS: String
        get() =
            "Antes da busca, só a pergunta, para o modelo devolver os termos a buscar"
                .localized("Before the search, only the question, so the model returns the words to search for")

    fun sentPassages(count: Int) =
        "Os $count trechos que a busca no Mac achou, com o título, o dia, a hora e quem falou"
            .localized("The $count passages that the search on the Mac found, with the title, day, time and speaker")

    val SENT_GUIDE: String
        get() =
            "O guia dos comandos do app e os nomes do catálogo de edição"
                .localized("The guide to the app's commands and the names in the edit catalog")

    val SENT_MEMORY: String
        get() =
            "O MEMORY.md, porque “Usar memória” está ligado"
                .localized("MEMORY.md, because “Use Memory” is on")

    val SENT_FOLDERS: String
        get() =
            "Uma linha sobre cada pasta, do resumo que o Aparte guarda"
                .localized("One line about each folder, from the summary Aparte keeps")

    val SENT_GUARD: String
        get() =
            "Antes de sair, e-mails, telefones, chaves e os termos que você escolheu ocultar viram marcadores"
                .localized("Before leaving, emails, phone numbers, keys and the terms you chose to hide become placeholders")

    /**
     * Names are joined with the default comma separator. An empty list leaves the name part of the
     * sentence blank.
     */
    fun sentFiles(names: List<String>) =
        "O texto lido neste Mac de ${names.joinToString()}"
            .localized("The text read on this Mac from ${names.joinToString()}")
}
