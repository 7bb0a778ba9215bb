/*
 * Describes one named meeting group with sort order, creation time and optional color, uid and
 * parent_id.
 */
package com.dralevo.aparte.core.storage.db

data class Meeting_group(
    val id: Long,
    val name: String,
    val color_index: Long?,
    val sort_order: Long,
    val collapsed: Long,
    val created_at: Long,
    val uid: String?,
    val parent_id: Long?,
    val private_numbers: Long
)
