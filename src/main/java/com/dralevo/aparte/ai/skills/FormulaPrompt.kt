package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivateKind
import com.dralevo.aparte.ai.privacy.PrivateNumberRules
import com.dralevo.aparte.core.formula.Formulas

/**
 * Ensina os skills a escreverem fórmulas em vez de números calculados, e aponta as linhas com
 * números que não vieram da nota nem do pedido.
 */
object FormulaPrompt {
    const val ID = "formulas"

    /** Texto que cada skill recebe: a gramática de [Formulas], as funções e a regra de usá-las. */
    val SYSTEM: String
        get() = "Formulas: Aparte computes the numbers of a note on the device, so never do " +
            "arithmetic yourself. When a value has to be calculated (a total, a difference, a " +
            "sum per month, an average, a share, a count), write a formula instead of the " +
            "number:\n" +
            "- In a table cell, start the cell with = and use the column names of the same " +
            "row, like | =Quantidade * Preço - Corretagem |. A total row can use =SOMA(Valor).\n" +
            "- Inside a sentence, write {=…}, like \"Total vendido: " +
            """{=SOMASE(Valor; Operação = "Venda")}". """ +
            "A formula in a sentence uses the table right above it. In your reply in the " +
            "chat, a {=…} uses the tables of this note.\n" +
            "- Another table of the note is named by the heading above it, in double quotes, " +
            """like {=SOMA("Outubro 2026".Valor)}. Give the tables different headings.""" + "\n" +
            "- A column name with spaces goes in single quotes, like 'Valor em reais'.\n" +
            "- Operators: + - * / ^, % (15% is 0.15), the comparisons = <> < <= > >=, and & " +
            "to join text. Separate the arguments with ; and write text in double quotes.\n" +
            "- Functions, with the Portuguese name in a Portuguese note and the English name " +
            "in an English note: SOMA/SUM, SOMASE/SUMIF " +
            """(SOMASE(Valor; Operação = "Venda") or SOMASE(Operação; "Venda"; Valor)), """ +
            "CONT/COUNT, CONTSE/COUNTIF, MIN, MAX, MEDIA/AVERAGE, ARRED/ROUND, ABS, SE/IF, " +
            "E/AND, OU/OR, NAO/NOT, DIA/DAY, MES/MONTH, ANO/YEAR.\n" +
            "- Keep the values the user gave as plain cells: only what is computed becomes a " +
            "formula. Never write the result next to the formula and never say what a formula " +
            "gives, because Aparte shows it. Keep the formulas the note already has unless " +
            "the request asks to change them."

    /**
     * Problemas de fórmula em [document] que [draft] ainda não tinha e, com [withLines], as
     * linhas de [document] com números que não estão em [known].
     */
    fun problems(document: String, draft: String, withLines: Boolean, known: Set<String>): List<String> {
        // Problems the draft already had are matched by source text and not reported again, so
        // only newly written broken formulas count.
        val before = Formulas.problems(draft).map { it.source }.toSet()
        val structural = Formulas.problems(document)
            .filter { it.source !in before }
            .map { "a formula on ${it.describe()}" }
        // Without withLines, only formula problems are returned and the number scan is skipped.
        if (!withLines) return structural
        val lines = document.split('\n')
        // A number whose digit key is in known came from the note or the request, so it is not an
        // invention.
        val invented = PrivateNumberRules.scan(document)
            .filter { it.kind in COUNTED && key(it.value) !in known }
            .mapNotNull { finding ->
                val line = document.substring(0, finding.start).count { it == '\n' }
                // Um NUMBER só conta quando está numa linha de tabela.
                if (finding.kind == PrivateKind.NUMBER && lines.getOrNull(line)?.trimStart()?.startsWith("|") != true)
                    // Other kinds of number, such as an amount or a quantity, count on any line,
                    // even outside a table.
                    null
                else
                    line
            }
            .map { it + 1 }
            .distinct()
        // All invented lines go into a single message. When there are none, no message is added.
        return structural + listOfNotNull(
            invented.takeIf { it.isNotEmpty() }
                ?.let { "line ${it.joinToString(", ")} has a number that is not in the note or in the request; Aparte computes numbers, so write a formula there instead" },
        )
    }

    /** Se [document] tem uma fórmula que [draft] não tinha. */
    fun created(document: String, draft: String): Boolean =
        sources(document).any { it !in sources(draft) }

    private fun sources(text: String): Set<String> {
        // Text without '=' is taken to have no formulas, and Formulas.evaluate is not run.
        if ('=' !in text) return emptySet()
        val formulas = Formulas.evaluate(text)
        // Cell and inline formulas are compared only by source text. The same formula moved
        // elsewhere is not counted as created.
        return (formulas.cells.values.map { it.source } + formulas.inlines.map { it.formula.source }).toSet()
    }

    /** As chaves dos números de [texts]: não voltam a contar como invenção. */
    fun known(texts: List<String>): Set<String> =
        texts.flatMap { PrivateNumberRules.scan(it).filter { f -> f.kind in COUNTED }.map { f -> key(f.value) } }.toSet()

    // Só os dígitos contam, sem zeros à esquerda: a pontuação do formato não muda o número.
    private fun key(value: String) = value.filter(Char::isDigit).trimStart('0').ifEmpty { "0" }

    // Tipos de achado que contam como número.
    private val COUNTED = setOf(PrivateKind.AMOUNT, PrivateKind.QUANTITY, PrivateKind.NUMBER)
}
