/*
 * Names calendar views by string id, and a null or unknown id resolves to WEEK.
 */
package com.dralevo.aparte.feature.agenda

enum class CalendarView(val id: String) {
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    LIST("list");

    companion object {
        fun of(id: String?): CalendarView = entries.firstOrNull { it.id == id } ?: WEEK
    }
}
