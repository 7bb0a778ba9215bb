/*
 * Pairs an inline formula with its evaluated value and display text.
 */
package com.dralevo.aparte.core.formula

/** An inline formula's result. */
data class InlineResult(val formula: InlineFormula, val value: Value, val text: String) {
    /**
     * Null unless the value evaluated to an error.
     */
    val error: Value.Error? get() = value as? Value.Error
}
