package com.dralevo.aparte.core.storage.db

/**
 * One search hit. `snippet` is the FTS5 excerpt with `char(2)`/`char(3)`
 * control characters around the matched terms.
 */
public data class SearchSegments(
  public val meeting_id: Long,
  public val id: Long,
  public val seq: Long,
  public val start_ms: Long,
  public val snippet: String?,
)
