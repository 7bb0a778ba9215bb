package com.dralevo.aparte.core.storage.db

/**
 * A row of MeetingGroup.sq:all: the group with the number of meetings in it.
 */
public data class All(
  public val id: Long,
  public val name: String,
  public val color_index: Long?,
  public val collapsed: Long,
  public val created_at: Long,
  public val meetings: Long,
  public val parent_id: Long?,
  public val sort_order: Long,
  public val private_numbers: Long,
)
