/*
 * Records a provider and secret_ref pair with an id and creation time.
 */
package com.dralevo.aparte.core.storage.db

data class Account_revocation(
    val id: Long,
    val provider: String,
    val secret_ref: String,
    val created_at: Long
)
