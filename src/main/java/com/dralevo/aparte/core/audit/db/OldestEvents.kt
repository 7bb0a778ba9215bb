/*
 * Pairs an event id with its hash string; neither field may be null.
 */
package com.dralevo.aparte.core.audit.db

data class OldestEvents(
    val id: Long,
    val hash: String,
)
