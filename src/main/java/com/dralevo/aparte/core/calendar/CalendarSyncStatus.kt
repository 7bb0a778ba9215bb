/*
 * Holds an immutable snapshot of sync state; the defaults mean nothing is running, no pass time is
 * recorded, and the offline flag is off.
 */
package com.dralevo.aparte.core.calendar

data class CalendarSyncStatus(
    val running: Set<String> = emptySet(),
    val lastPassAt: Long? = null,
    val offline: Boolean = false,
)
