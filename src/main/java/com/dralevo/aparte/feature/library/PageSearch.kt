package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.TextFold
import kotlin.text.Regex

/// O trecho mostrado em cada hit da busca de páginas: a primeira linha do corpo (fora do frontmatter) que casa com
/// a consulta, sem a marcação markdown e cortada em 140 caracteres.
object PageSearch {
    /// Tamanho máximo do trecho; acima disso ele é cortado e ganha reticências.
    private const val MAX = 140

    // Prefixos de linha: títulos, itens de lista (com ou sem caixa de seleção), listas numeradas e citações/callouts.
    private val markers = Regex("""^\s*(#{1,6}\s+|[-*+]\s+(\[[ xX]\]\s+)?|\d+[.)]\s+|>\s*)""")
    // Marcação inline: negrito, código e embeds `![[...]]`.
    private val inline = Regex("""\*\*|__|`|!\[\[|\]\]""")

    /// A primeira linha do corpo que casa, pronta para exibir; `null` se nada casa.
    fun snippet(text: String, query: String): String? {
        // An opening "---" with no closing "---" leaves every line in the body, frontmatter
        // included.
        val body = dropFrontMatter(text.lines())
        val line = body.firstOrNull { it.isNotBlank() && TextFold.matches(it, query) } ?: return null
        val clean = inline.replace(markers.replace(line, ""), "").trim()
            .trim('|')                                 // linha de tabela: célula crua não mostra pipe de borda
            .replace(Regex("""\s*\|\s*"""), " · ")     // e o que sobra no meio separa sem fingir tabela
            .trim()
        // Keeps the result at most MAX characters: a 200-character line becomes up to 139
        // characters plus "…".
        return if (clean.length <= MAX) clean else clean.take(MAX - 1).trimEnd() + "…"
    }

    private fun dropFrontMatter(lines: List<String>): List<String> {
        if (lines.firstOrNull()?.trim() != "---") return lines
        // Indexes into the list without its first line, so drop(end + 2) removes both fences.
        val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
        return if (end < 0) lines else lines.drop(end + 2)
    }
}
