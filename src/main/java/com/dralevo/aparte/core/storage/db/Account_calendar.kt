/*
 * Links a calendar to an account through account_uid, with its flags stored as Long values.
 */
package com.dralevo.aparte.core.storage.db

data class Account_calendar(
    val account_uid: String,
    val remote_id: String,
    val name: String,
    val color: String?,
    val is_primary: Long,
    val selected: Long,
    val access_role: String?
)
