/*
 * Holds one account record as an immutable value that compares by every field; only the fields
 * typed with a question mark may be null.
 */
package com.dralevo.aparte.core.storage.db

data class Account(
    val uid: String,
    val provider: String,
    val subject: String,
    val tenant: String?,
    val account_type: String?,
    val email: String,
    val display_name: String?,
    val scopes: String,
    val state: String,
    val secret_ref: String,
    val consent_at: Long,
    val created_at: Long,
    val synced_at: Long?,
    val error: String?,
    val nickname: String?
)
