/*
 * Pairs a first value with a count; data-class equality compares both fields.
 */
package com.dralevo.aparte.feature.notes

data class InlineAt(val first: Int, val count: Int)
