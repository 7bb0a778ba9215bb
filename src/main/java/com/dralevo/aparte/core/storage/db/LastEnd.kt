/*
 * Wraps one nullable Long column, last_end, as a single-field row.
 */
package com.dralevo.aparte.core.storage.db

data class LastEnd(
  val last_end: Long?,
)
