package com.dralevo.aparte.feature.agenda

/**
 * A positioned block: its bounds, and the lane it occupies out of [lanes] columns sharing its slot,
 * so overlapping events sit side by side.
 */
data class PlacedItem(
  val item: CalendarItem,
  val top: Long,
  val bottom: Long,
  val lane: Int,
  val lanes: Int,
)
