/*
 * Flat note record where id and text are required, while the anchor fields and jumpTo may be null.
 */
package com.dralevo.aparte.feature.meeting

data class NoteItem(
    val id: Long,
    val text: String,
    val anchorMs: Long?,
    val segmentId: Long?,
    val quote: String?,
    val jumpTo: Long?,
)
