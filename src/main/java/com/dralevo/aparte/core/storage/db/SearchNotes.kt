/*
 * Search result row where every field but rank may be null, and rank is a Double.
 */
package com.dralevo.aparte.core.storage.db

data class SearchNotes (
    val page_id: kotlin.Long?,
    val line: kotlin.Long?,
    val label: kotlin.String?,
    val source: kotlin.String?,
    val text: kotlin.String?,
    val rank: kotlin.Double,
)
