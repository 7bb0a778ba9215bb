package com.dralevo.aparte.core.storage.db

/** One row of the folder_memory table. */
public data class Folder_memory(
  public val group_id: Long,
  public val text: String,
  public val summary: String,
  public val source_hash: String?,
  public val updated_at: Long,
)
