/*
 * Thrown when formula text cannot be tokenized or parsed into an expression.
 */
package com.dralevo.aparte.core.formula

class FormulaSyntaxException(message: String) : Exception(message)
