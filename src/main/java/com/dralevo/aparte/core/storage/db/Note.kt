/*
 * Holds one meeting note: its text, an optional anchor, segment and quote, a uid, and creation and
 * update times.
 */
package com.dralevo.aparte.core.storage.db

data class Note(
    val id: Long,
    val meeting_id: Long,
    val text: String,
    val anchor_ms: Long?,
    val segment_id: Long?,
    val quote: String?,
    val created_at: Long,
    val updated_at: Long,
    val uid: String?,
)
