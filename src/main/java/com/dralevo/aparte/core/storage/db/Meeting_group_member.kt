/*
 * Pairs a meeting_id with a group_id as one immutable link value.
 */
package com.dralevo.aparte.core.storage.db

data class Meeting_group_member(
    val meeting_id: Long,
    val group_id: Long
)
