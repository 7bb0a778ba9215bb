/*
 * Note anchor with a required ms value, plus an optional segment id and quote that both default to
 * null.
 */
package com.dralevo.aparte.feature.meeting

data class NoteAnchor(
    val ms: Long,
    val segmentId: Long? = null,
    val quote: String? = null,
)
