/*
 * Carries one speaker row of a meeting: its ordinal and color index, plus nullable label,
 * name-suggestion, rejected-name, profile and name-source fields.
 */
package com.dralevo.aparte.core.storage.db

public data class Speaker(
  public val id: Long,
  public val meeting_id: Long,
  public val ordinal: Long,
  public val color_index: Long,
  public val label: String?,
  public val suggested_name: String?,
  public val suggested_model: String?,
  public val suggested_evidence: String?,
  public val suggested_memory: String?,
  public val rejected_names: String?,
  public val profile_id: Long?,
  public val name_source: String?,
)
