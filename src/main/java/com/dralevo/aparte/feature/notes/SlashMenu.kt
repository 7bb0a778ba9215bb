package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.TextFold

/**
 * O menu que abre ao digitar `/` e filtra os componentes pela busca.
 * A seleção insere um modelo de sintaxe Markdown.
 */
object SlashMenu {

    /** O trecho digitado após a `/`, ou `null` quando a busca não está ativa. */
    fun query(text: String): String? {
        // Only a single line that starts with a slash opens the search; "/" alone gives an empty
        // query, which lists every component.
        if (!text.startsWith("/") || text.contains('\n')) return null
        return text.drop(1)
    }

    /**
     * O que a lista deve mostrar para uma busca. O item da IA só aparece quando `asks`
     * é verdadeiro e a busca não está em branco.
     */
    fun items(query: String, asks: Boolean): List<SlashItem> {
        val key = fold(query)
        val components = SlashKind.entries
            .filter { asks || it != SlashKind.PROMPT }
            .filter { kind ->
            key.isEmpty() ||
                fold(SlashStrings.title(kind)).contains(key) ||
                aliases.getValue(kind).any { fold(it).startsWith(key) }
        }.map { SlashItem.Component(it) }
        val ask = SlashItem.Ask(query.trim())
        // The ask item always comes after the components and carries the query trimmed.
        return components + listOfNotNull(ask.takeIf { asks && query.isNotBlank() })
    }

    /** A sintaxe inserida por um componente, com o cursor onde ele espera o próprio texto. */
    fun template(kind: SlashKind): SlashTemplate = when (kind) {
        SlashKind.TEXT -> SlashTemplate("")
        SlashKind.H1 -> SlashTemplate("# ")
        SlashKind.H2 -> SlashTemplate("## ")
        SlashKind.H3 -> SlashTemplate("### ")
        SlashKind.BULLET -> SlashTemplate("- ")
        SlashKind.NUMBERED -> SlashTemplate("1. ")
        SlashKind.TASK -> SlashTemplate("- [ ] ")
        SlashKind.QUOTE -> SlashTemplate("> ")
        SlashKind.CALLOUT -> SlashTemplate("> [!NOTE]\n> ")
        // Caret 4 sits just past the opening fence and its newline, on the empty line inside the
        // block.
        SlashKind.CODE -> SlashTemplate("```\n\n```", caret = 4)
        SlashKind.TABLE -> {
            val head = (1..3).joinToString(" | ", prefix = "| ", postfix = " |") {
                "${SlashStrings.COLUMN} $it"
            }
            val sheet = "$head\n| --- | --- | --- |\n|  |  |  |"
            // O cursor fica na primeira célula vazia.
            val caret = head.length + "\n| --- | --- | --- |\n| ".length
            SlashTemplate(sheet, caret)
        }
        SlashKind.RULE -> SlashTemplate("---")
        SlashKind.PROMPT -> SlashTemplate("")
    }

    /** O quanto rolar para que o item de baixo apareça sem jogar o de cima para fora. */
    fun reveal(top: Int, bottom: Int, viewport: Int): Int = when {
        top < 0 -> top
        // Capping at top keeps the top edge visible when the item is taller than the viewport.
        // With top 10, bottom 150 and viewport 100 it scrolls 10, not 50.
        bottom > viewport -> minOf(bottom - viewport, top)
        else -> 0
    }

    /** Se o texto começa uma cerca de código. */
    fun code(text: String): Boolean = text.trimStart().startsWith("```")

    /** O prefixo da linha seguinte, quando o cursor está no fim de um item de lista. */
    fun continuation(text: String): String? {
        val line = text.substringAfterLast('\n')
        val prefix = listMarker.find(line) ?: return null
        if (line.length == prefix.value.length) return null // A linha não tem texto ainda.
        val numbered = numbered.find(line)
        return when {
            // This is checked before the checkbox case, so "3) [x] a" continues as "4) " with no
            // box. Indent and delimiter are kept.
            numbered != null ->
                "${numbered.groupValues[1]}${numbered.groupValues[2].toInt() + 1}${numbered.groupValues[3]} "
            // A task continues with an empty box even after a checked one, so "- [x] a" gives "- [
            // ] ".
            prefix.groups[4] != null -> "${prefix.groupValues[1]}${prefix.groupValues[2]} [ ] "
            else -> prefix.value
        }
    }

    /** Se o texto é só um marcador de lista, sem conteúdo. */
    fun bare(text: String): Boolean {
        val match = listMarker.find(text) ?: return false
        // Whitespace after the marker is required, so "- " is bare and "-" is not.
        return !text.contains('\n') && text.length == match.value.length
    }

    /**
     * Se a primeira linha acrescentada e a linha de cima são entradas de lista, ou
     * linhas de tabela, e por isso ficam juntas sem linha em branco.
     */
    fun tight(added: String, above: String?): Boolean {
        val line = added.substringBefore('\n')
        val previous = above?.takeIf(String::isNotBlank) ?: return false
        val marker = listMarker.containsMatchIn(line) && listMarker.containsMatchIn(previous)
        val row = line.trimStart().startsWith("|") && previous.trimStart().startsWith("|")
        return marker || row
    }

    /** O marcador de um item de lista, com a caixa de tarefa opcional. */
    private val listMarker = Regex("^(\\s*)([-*+]|\\d+[.)])\\s+(\\[( |x|X)]\\s+)?")

    private val numbered = Regex("^(\\s*)(\\d+)([.)])\\s+")

    private val aliases: Map<SlashKind, List<String>> = mapOf(
        SlashKind.TEXT to listOf("texto", "text", "paragrafo", "paragraph", "p"),
        SlashKind.H1 to listOf("titulo 1", "heading 1", "h1", "#"),
        SlashKind.H2 to listOf("titulo 2", "heading 2", "h2", "##"),
        SlashKind.H3 to listOf("titulo 3", "heading 3", "h3", "###"),
        SlashKind.BULLET to listOf("lista", "bulleted list", "bullet", "list", "ul", "-"),
        SlashKind.NUMBERED to listOf("lista numerada", "numbered list", "numerada", "ol", "1."),
        SlashKind.TASK to listOf("tarefa", "to-do", "todo", "checkbox", "check", "[]"),
        SlashKind.QUOTE to listOf("citacao", "quote", ">"),
        SlashKind.CALLOUT to listOf("aviso", "callout", "nota", "note", "destaque"),
        SlashKind.CODE to listOf("codigo", "code", "```"),
        SlashKind.TABLE to listOf("tabela", "table", "|"),
        SlashKind.RULE to listOf("divisor", "divider", "linha", "hr", "---"),
        SlashKind.PROMPT to listOf("prompt", "ia", "ai", "assistente", "assistant"),
    )

    private fun fold(text: String): String = TextFold.fold(text).trim()
}
