/*
 * A note_indexed row: page id, update time and chunk count.
 */
package com.dralevo.aparte.core.storage.db

public data class Note_indexed(
  public val page_id: Long,
  public val updated_at: Long,
  public val chunks: Long,
)
