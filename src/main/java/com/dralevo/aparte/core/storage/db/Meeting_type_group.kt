/*
 * Pairs a string type_id with a numeric group_id as one immutable value.
 */
package com.dralevo.aparte.core.storage.db

data class Meeting_type_group(
    val type_id: String,
    val group_id: Long
)
