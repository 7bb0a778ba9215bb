/*
 * Supplies the display text for each SlashKind in the slash menu, plus a few labels the menu
 * needs. Nearly every value comes from localized with a Portuguese and an English string; the
 * marks are fixed symbols. SlashMenu searches the folded titles and builds the table template from
 * COLUMN, so the current language changes both search results and inserted text.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.localized

/** Os textos da lista, calculados a cada acesso no idioma atual. */
object SlashStrings {
    /**
     * SlashMenu.items folds this title and keeps a kind if the folded query is contained in it, so
     * title matching follows the current language; aliases cover both languages.
     */
    fun title(kind: SlashKind): String = when (kind) {
        SlashKind.TEXT -> localized("Texto", "Text")
        SlashKind.H1 -> localized("Título 1", "Heading 1")
        SlashKind.H2 -> localized("Título 2", "Heading 2")
        SlashKind.H3 -> localized("Título 3", "Heading 3")
        SlashKind.BULLET -> localized("Lista", "Bulleted List")
        SlashKind.NUMBERED -> localized("Lista numerada", "Numbered List")
        SlashKind.TASK -> localized("Tarefa", "To-do")
        SlashKind.QUOTE -> localized("Citação", "Quote")
        SlashKind.CALLOUT -> localized("Aviso", "Callout")
        SlashKind.CODE -> localized("Código", "Code")
        SlashKind.TABLE -> localized("Tabela", "Table")
        SlashKind.RULE -> localized("Divisor", "Divider")
        SlashKind.PROMPT -> localized("Prompt", "Prompt")
    }

    /**
     * Each when covers every SlashKind with no else branch, so adding a kind will not compile
     * until it has a branch here.
     */
    fun detail(kind: SlashKind): String = when (kind) {
        SlashKind.TEXT -> localized("Um parágrafo", "A paragraph")
        SlashKind.H1 -> localized("Título grande", "Large heading")
        SlashKind.H2 -> localized("Título de seção", "Section heading")
        SlashKind.H3 -> localized("Título pequeno", "Small heading")
        SlashKind.BULLET -> localized("Itens com marcador", "Items with bullets")
        SlashKind.NUMBERED -> localized("Itens em ordem", "Items in order")
        SlashKind.TASK -> localized("Item com caixa de marcar", "Item with a checkbox")
        SlashKind.QUOTE -> localized("Um trecho citado", "A quoted passage")
        SlashKind.CALLOUT -> localized("Um destaque com ícone", "A highlighted note")
        SlashKind.CODE -> localized("Bloco de código", "Code block")
        SlashKind.TABLE -> localized("Três colunas para preencher", "Three columns to fill in")
        SlashKind.RULE -> localized("Uma linha que separa", "A separating line")
        SlashKind.PROMPT -> localized("Peça à IA algo para este ponto", "Ask the AI for something at this spot")
    }

    /** O símbolo que representa cada componente na lista. */
    fun mark(kind: SlashKind): String = when (kind) {
        // These symbols are not localized and read the same in both languages.
        SlashKind.TEXT -> "¶"
        SlashKind.H1 -> "H1"
        SlashKind.H2 -> "H2"
        SlashKind.H3 -> "H3"
        SlashKind.BULLET -> "•"
        SlashKind.NUMBERED -> "1."
        SlashKind.TASK -> "☐"
        SlashKind.QUOTE -> "❝"
        SlashKind.CALLOUT -> "!"
        SlashKind.CODE -> "</>"
        SlashKind.TABLE -> "⊞"
        SlashKind.RULE -> "—"
        SlashKind.PROMPT -> "✦"
    }

    /**
     * The query is placed between typographic quotes as given, with no trimming or escaping here.
     */
    fun ask(query: String): String = localized(
        "Pedir à IA: “$query”",
        "Ask the AI: “$query”",
    )

    val ASK_DETAIL: String
        get() = localized(
            "Faz neste ponto, ou no chat se for outra coisa",
            "Done at this spot, or in the chat if it's something else",
        )

    val MENU: String
        get() = localized("Componentes", "Components")

    /**
     * SlashMenu.template builds headers like "| Column 1 | Column 2 | Column 3 |" (34 chars) and
     * computes the caret from that length, giving 57 in English and 51 with "Coluna".
     */
    val COLUMN: String
        get() = localized("Coluna", "Column")
}
