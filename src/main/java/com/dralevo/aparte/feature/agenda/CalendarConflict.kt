package com.dralevo.aparte.feature.agenda

/** A time overlap between two calendar items; [start]/[end] bound the overlapping span. */
data class CalendarConflict(val first: CalendarItem, val second: CalendarItem) {
    /**
     * For 9–11 and 10–12 the span is 10–11. Items that don't overlap give start > end.
     */
    val start: Long get() = maxOf(first.start, second.start)
    val end: Long get() = minOf(first.end, second.end)
    fun involves(key: String): Boolean = first.key == key || second.key == key
    /**
     * Returns first whenever key matches neither item.
     */
    fun other(key: String): CalendarItem = if (first.key == key) second else first
}
