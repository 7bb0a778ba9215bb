/*
 * Pairs a request string with an InlineAt; data-class equality compares both fields.
 */
package com.dralevo.aparte.feature.notes

data class InlineRun(val at: InlineAt, val request: String)
