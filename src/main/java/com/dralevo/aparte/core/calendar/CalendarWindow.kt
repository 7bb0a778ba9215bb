/*
 * Pairs two millisecond bounds; the constructor does not check that fromMs is at most toMs.
 */
package com.dralevo.aparte.core.calendar

data class CalendarWindow(
    val fromMs: Long,
    val toMs: Long,
)
