package com.dralevo.aparte.feature.agenda

/**
 * Where event colours come from: per calendar (the default) or per account.
 * An unknown saved value falls back to [CALENDAR].
 */
enum class ColorSource(
  val id: String,
) {
  CALENDAR("calendar"),
  ACCOUNT("account"),
  ;

  companion object {
    /**
     * Null or an unrecognised id yields CALENDAR. Ids must stay distinct.
     */
    fun of(id: String?): ColorSource = entries.firstOrNull { it.id == id } ?: CALENDAR
  }
}
