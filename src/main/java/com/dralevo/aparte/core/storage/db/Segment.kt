/*
 * Holds one row of the segment table as an immutable value, with the nullable columns mapped to
 * nullable Kotlin types.
 */
package com.dralevo.aparte.core.storage.db

public data class Segment(
  public val id: Long,
  public val meeting_id: Long,
  public val seq: Long,
  public val start_ms: Long,
  public val end_ms: Long,
  public val text: String,
  public val words_json: String,
  public val speaker_id: Long?,
  public val speaker_source: String?,
  public val source: String,
  public val original_text: String?,
  public val edited_model: String?,
)
