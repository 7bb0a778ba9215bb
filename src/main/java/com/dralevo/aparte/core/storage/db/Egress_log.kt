package com.dralevo.aparte.core.storage.db

/** One row of the egress_log table. */
public data class Egress_log(
  public val id: Long,
  public val connection_label: String,
  public val meeting_id: Long?,
  public val meeting_title: String,
  public val skill_id: String,
  public val model: String,
  public val chars_sent: Long,
  public val input_tokens: Long?,
  public val output_tokens: Long?,
  public val created_at: Long,
  public val context_chars: Long?,
  public val memory_chars: Long?,
  public val files_sent: Long?,
  public val redactions: String?,
  public val injections: String?,
  public val kind: String,
  public val detail: String?,
)
