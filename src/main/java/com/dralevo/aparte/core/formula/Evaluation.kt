package com.dralevo.aparte.core.formula

/** The engine's result: per-cell results and inline formula results. */
class Evaluation(
    /** The resolved sheet. */
    val sheet: Sheet,
    /** Per-cell results, keyed by cell reference. */
    val cells: Map<CellRef, FormulaResult>,
    /** Results of inline formulas. */
    val inlines: List<InlineResult>,
) {
    /** True when there are no cell results and no inline results. */
    val empty: Boolean get() = cells.isEmpty() && inlines.isEmpty()

    /** [InlineResult]s whose formula sits on [line]. */
    fun inlinesAt(line: Int): List<InlineResult> = inlines.filter { it.formula.line == line }

    /** Structural problems (#ERRO/#NOME/#REF/#CICLO) from cells and inlines, sorted by line. */
    fun problems(): List<FormulaProblem> {
        val fromCells = cells.mapNotNull { (ref, result) ->
            val error = result.error
            // A null error fails the `== true` check. DIV0 and VALUE are not structural, so they
            // never become problems.
            if (error?.error?.structural == true) {
                FormulaProblem(ref.line, result.source, error.error, error.detail)
            } else {
                null
            }
        }
        val fromInlines = inlines.mapNotNull { result ->
            val error = result.error
            if (error?.error?.structural == true) {
                FormulaProblem(result.formula.line, result.formula.source, error.error, error.detail)
            } else {
                null
            }
        }
        // sortedBy is stable, so on a shared line cell problems stay ahead of inline problems,
        // each in its original order.
        return (fromCells + fromInlines).sortedBy { it.line }
    }
}
