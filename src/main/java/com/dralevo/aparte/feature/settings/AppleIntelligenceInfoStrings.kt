/*
 * Supplies the Portuguese and English texts for an explanation that compares Apple Intelligence, a
 * small model that runs locally, with large hosted models. Each property has a custom getter, so
 * every read calls localized again with the Portuguese text first and the English text second. The
 * text is therefore not fixed when the object is first used. The headings WHERE, COST, READS, GOOD
 * and LIMITS each have a _LOCAL and a _LARGE counterpart, one describing the local model and one
 * describing large models. TOOLTIP, TITLE and INTRO introduce the comparison.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.common.localized

object AppleIntelligenceInfoStrings {
    /**
     * A short summary that repeats, in brief, the local-versus-large points that the properties
     * below set out in full.
     */
    val TOOLTIP get() =
        localized(
            "O Apple Intelligence é um modelo local: roda neste Mac, sem chave e sem enviar nada, mas tem limitações. Ele lê pouco texto de cada vez e serve para perguntas e notas curtas.",
            "Apple Intelligence is a local model: it runs on this Mac, with no key and nothing sent, but it has limits. It reads little text at a time and is good for short questions and notes.",
        )
    val TITLE get() = localized("Apple Intelligence ou um modelo grande?", "Apple Intelligence or a Large Model?")

    val INTRO get() =
        localized(
            "O Apple Intelligence é um modelo pequeno que roda neste Mac. Os modelos grandes, como o Claude, rodam nos servidores da empresa, com a sua chave. Você pode usar os dois e escolher o modelo em cada conversa.",
            "Apple Intelligence is a small model that runs on this Mac. Large models, like Claude, run on the company's servers, with your key. You can use both and pick the model in each conversation.",
        )

    val LARGE get() = localized("Claude e outros modelos grandes", "Claude and Other Large Models")
    val WHERE get() = localized("Onde roda", "Where It Runs")
    val WHERE_LOCAL get() = localized("Neste Mac. Nada sai dele.", "On this Mac. Nothing leaves it.")
    val WHERE_LARGE get() = localized("Nos servidores da empresa, que recebem o texto do pedido.", "On the company's servers, which receive the text of the request.")
    val COST get() = localized("Chave e custo", "Key and Cost")
    val COST_LOCAL get() = localized("Sem chave e sem custo.", "No key and no cost.")
    val COST_LARGE get() = localized("Pede a sua chave e cobra pelo uso.", "Needs your key and charges for use.")
    val READS get() = localized("Quanto texto lê", "How Much Text It Reads")

    /**
     * The figure of about 4 thousand tokens counts the request and the answer together, and both
     * language versions must state the same number.
     */
    val READS_LOCAL get() =
        localized(
            "Pouco: cerca de 4 mil tokens por pedido, somando o pedido e a resposta.",
            "Little: about 4 thousand tokens per request, counting the request and the answer.",
        )

    val READS_LARGE get() =
        localized(
            "Muito: centenas de milhares de tokens, o bastante para reuniões longas e muitas notas.",
            "A lot: hundreds of thousands of tokens, enough for long meetings and many notes.",
        )

    val GOOD get() = localized("Bom para", "Good For")

    /**
     * This limit is given in characters, while READS_LOCAL gives its limit in tokens. If either
     * figure changes, edit both texts in both languages together.
     */
    val GOOD_LOCAL get() =
        localized(
            "Perguntas curtas no chat e notas curtas, de até 3 mil caracteres.",
            "Short questions in the chat and short notes, up to 3 thousand characters.",
        )

    val GOOD_LARGE get() =
        localized(
            "Resumos de reuniões, próximos passos, notas longas, memória e busca em tudo.",
            "Meeting summaries, next steps, long notes, memory and search across everything.",
        )

    val LIMITS get() = localized("Limitações", "Limits")

    val LIMITS_LOCAL get() =
        localized(
            "Não resume reuniões longas, não lê imagens nem PDFs, não usa a memória e pode inventar detalhes.",
            "Can't summarize long meetings, can't read images or PDFs, doesn't use memory and may make up details.",
        )

    val LIMITS_LARGE get() = localized("Precisa de internet, e o que você pede sai do Mac.", "Needs the internet, and what you ask leaves the Mac.")
    /**
     * This is only a label, and no page address is part of these strings.
     */
    val APPLE_PAGE get() = localized("Página da Apple", "Apple's Page")
}
