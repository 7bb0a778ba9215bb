/*
 * Supplies every user-visible General Chat string as a two-argument localized call, Portuguese
 * first and English second, recomputed on each read. Some members are fixed labels and texts.
 * Others are count-based helpers that pick a singular or plural form. The four category labels
 * also key GROUPS, and TITLE and SOURCES also feed the note markdown that GeneralChatNote builds.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.localized

/** Every control, status line and placeholder the General Chat pane speaks, localized
 * each time it is read. */
object GeneralChatStrings {
    /**
     * Serves three places: the pane heading, the start of row, and the fallback that
     * GeneralChatNote.title returns when a request leaves no text.
     */
    val TITLE get() = localized("Chat", "Chat")
    val SUBTITLE get() = localized(
        "Sobre todas as reuniões e notas · some ao fechar o app",
        "About all meetings and notes · gone when the app quits",
    )
    val NEW get() = localized("Nova conversa", "New Conversation")

    val INTRO_TITLE get() = localized("Pergunte ou peça qualquer coisa", "Ask or request anything")
    val INTRO get() = localized(
        "O chat busca nas suas reuniões, notas, " +
            "resultados de skills e memória, e faz o que você faria no app.",
        "The chat searches your meetings, notes, skill results and memory, " +
            "and does what you would do in the app.",
    )
    val FOOT get() = localized(
        "A conversa fica só nesta abertura do app e não vai para o iCloud. Cada " +
            "pedido entra no registro de envios como “Chat geral”.",
        "The conversation lasts only while the app is open and never goes to " +
            "iCloud. Each request shows in the send log as “General chat”.",
    )
    val PLACEHOLDER get() = localized(
        "Pergunte sobre suas reuniões e notas, ou peça algo ao app…",
        "Ask about your meetings and notes, or ask the app for something…",
    )
    val CONVERSATION get() = localized("Conversa do chat geral", "General chat conversation")

    // Category labels
    val SEARCH get() = localized("Buscar", "Search")
    /**
     * Together with SEARCH, these labels are the first halves of the GROUPS pairs, so renaming one
     * also changes its sample group's heading.
     */
    val REPORTS get() = localized("Relatórios", "Reports")
    val INSIGHTS get() = localized("Insights", "Insights")
    val ACTIONS get() = localized("Fazer no app", "Do in the app")

    /**
     * Also written into saved notes as the `## Sources` heading, so a note keeps the wording of
     * the language that was active when it was saved.
     */
    val SOURCES get() = localized("Fontes", "Sources")
    val SENT get() = localized("O que saiu do Mac", "What left the Mac")

    val COPY get() = localized("Copiar", "Copy")
    val SAVE get() = localized("Salvar como nota", "Save as Note")
    val OPEN_NOTE get() = localized("Abrir a nota", "Open the Note")
    val MEMORY get() = localized("Usar memória", "Use Memory")

    // Localized sample requests for each of the four categories.
    val GROUPS: List<Pair<String, List<String>>> get() = listOf(
        SEARCH to listOf(
            localized("Quando decidimos migrar o login?", "When did we decide to migrate the login?"),
            localized("Acha a nota da viagem", "Find the trip note"),
        ),
        REPORTS to listOf(
            localized("Quais reuniões eu tive esta semana?", "Which meetings did I have this week?"),
            localized("Resuma o que ficou decidido nas dailies", "Summarize what was decided in the dailies"),
        ),
        INSIGHTS to listOf(
            localized("Quais bloqueios se repetem nas dailies?", "Which blockers keep coming back in the dailies?"),
            localized("O que ficou em aberto com o cliente?", "What is still open with the client?"),
        ),
        ACTIONS to listOf(
            localized("Crie uma nota de gastos do mês", "Create a monthly expenses note"),
            localized("Abra os Ajustes de privacidade", "Open the privacy settings"),
        ),
    )

    /**
     * Shows the model name as given, without localizing it; a null model gives an empty badge.
     */
    fun badge(model: String?) = model.orEmpty()

    /**
     * Only a count of exactly 1 takes the singular, so 0 gives "0 requests" (English form).
     */
    fun sends(count: Int): String =
        if (count == 1) localized("1 envio", "1 request") else localized("$count envios", "$count requests")

    /** "N perguntas" / "N questions". */
    fun questions(count: Int): String =
        if (count == 1) localized("1 pergunta", "1 question") else localized("$count perguntas", "$count questions")

    /**
     * With 0 questions the row is just the title; with 3 it reads "Chat, 3 questions" (English
     * form), reusing the questions plural rule.
     */
    fun row(count: Int): String =
        if (count == 0) TITLE else "$TITLE, ${questions(count)}"
}
