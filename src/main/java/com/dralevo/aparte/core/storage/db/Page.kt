/*
 * Immutable page row in which only group_id may be null, and locked is held as a Long, not a
 * Boolean.
 */
package com.dralevo.aparte.core.storage.db

data class Page (
    val id: kotlin.Long,
    val uid: kotlin.String,
    val title: kotlin.String,
    val kind: kotlin.String,
    val group_id: kotlin.Long?,
    val created_at: kotlin.Long,
    val updated_at: kotlin.Long,
    val locked: kotlin.Long,
)
