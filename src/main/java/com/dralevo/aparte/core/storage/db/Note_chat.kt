/*
 * A note_chat row: a JSON entry string with an optional page id.
 */
package com.dralevo.aparte.core.storage.db

public data class Note_chat(
  public val id: Long,
  public val page_id: Long?,
  public val entry_json: String,
  public val created_at: Long,
)
