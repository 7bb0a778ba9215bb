package com.dralevo.aparte.feature.agenda

import kotlinx.datetime.LocalDate

/** A day column: its date, its [startMs]/[endMs] window, and its [read] flag. */
data class CalendarDay(
    val date: LocalDate,
    val startMs: Long,
    val endMs: Long,
    val read: Boolean,
)
