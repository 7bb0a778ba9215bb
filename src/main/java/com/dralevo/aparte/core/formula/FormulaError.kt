package com.dralevo.aparte.core.formula

import com.dralevo.aparte.core.common.localized

/** Errors a formula can produce, with Portuguese and English codes. */
enum class FormulaError(private val pt: String, private val en: String) {
    SYNTAX("#ERRO", "#ERROR"),
    NAME("#NOME", "#NAME"),
    REF("#REF", "#REF"),
    /**
     * DIV0 and VALUE are value errors, not structural, so problems() leaves them out.
     */
    DIV0("#DIV/0", "#DIV/0"),
    VALUE("#VALOR", "#VALUE"),
    CYCLE("#CICLO", "#CYCLE");

    /** Visible token for the active locale. */
    val code: String get() = localized(pt, en)

    /** Syntax, name, reference and cycle errors are structural. */
    val structural: Boolean get() =
        this == SYNTAX || this == NAME || this == REF || this == CYCLE
}
