/*
 * Row shape for a note read together with its meeting's uid and status and its segment's sequence;
 * each nullable field may be absent.
 */
package com.dralevo.aparte.core.storage.db

public data class NoteByUid(
  public val id: Long,
  public val meeting_id: Long,
  public val text: String,
  public val anchor_ms: Long?,
  public val segment_id: Long?,
  public val quote: String?,
  public val created_at: Long,
  public val updated_at: Long,
  public val uid: String?,
  public val meeting_uid: String?,
  public val meeting_status: String,
  public val segment_seq: Long?,
)
