/*
 * Pairs a category name with a Long total; equality compares both fields.
 */
package com.dralevo.aparte.core.audit.db

data class CategoryCounts(
    val category: String,
    val total: Long,
)
