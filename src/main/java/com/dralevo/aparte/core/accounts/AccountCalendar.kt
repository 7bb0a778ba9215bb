package com.dralevo.aparte.core.accounts

/** A remote calendar on a connected account. */
data class AccountCalendar(
    val accountUid: String,
    val remoteId: String,
    val name: String,
    val color: String? = null,
    val primary: Boolean = false,
    val selected: Boolean = false,
    val accessRole: String? = null,
)
