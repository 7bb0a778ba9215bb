package com.dralevo.aparte.core.formula

/** A formula that failed, with its line, source, error and detail. */
data class FormulaProblem(val line: Int, val source: String, val error: FormulaError, val detail: String) {
    fun describe() = "line ${line + 1}: =$source -> ${error.code} ($detail)"
}
