package com.dralevo.aparte.core.formula

/** The value of a formula and its display text, with the source that produced it. */
data class FormulaResult(val source: String, val value: Value, val text: String) {
    /**
     * This is `null` unless the value is a `Value.Error`.
     */
    val error: Value.Error? get() = value as? Value.Error
}
