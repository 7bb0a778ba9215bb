package com.dralevo.aparte.feature.agenda

/**
 * One day of the grid: which day it is, and the events to render there.
 */
private data class GridColumn(
  val day: CalendarDay,
  val items: List<CalendarItem>,
)
