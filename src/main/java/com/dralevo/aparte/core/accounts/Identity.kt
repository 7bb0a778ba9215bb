package com.dralevo.aparte.core.accounts

/**
 * Who an account is.
 */
internal data class Identity(
    val subject: String,
    val email: String,
    val name: String? = null,
    val tenant: String? = null,
    val type: AccountType? = null,
)
