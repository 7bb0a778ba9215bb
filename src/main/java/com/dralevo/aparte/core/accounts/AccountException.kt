package com.dralevo.aparte.core.accounts

/** An accounts failure carrying an [AccountError] and, when known, a [retryAfterMs]. */
class AccountException(val error: AccountError, val retryAfterMs: Long? = null) :
    RuntimeException(error.id)
