/*
 * Groups three non-null Long values: chars, segments and duration.
 */
package com.dralevo.aparte.core.storage.db

public data class SpeechRate(
  public val chars: Long,
  public val segments: Long,
  public val duration: Long,
)
