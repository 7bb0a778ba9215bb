package com.dralevo.aparte.core.accounts

/** Whether an account is healthy. */
enum class AccountState(val id: String) {
    ACTIVE("active"),
    RECONNECT("reconnect"),
    NO_CALENDAR_ACCESS("no_calendar_access"),
    NO_MAILBOX("no_mailbox");

    /** Readable enough to drive a calendar source. */
    val reads: Boolean get() = this == ACTIVE || this == RECONNECT

    companion object {
        /**
         * An unknown id falls back to ACTIVE instead of failing.
         */
        fun of(id: String): AccountState = entries.firstOrNull { it.id == id } ?: ACTIVE
    }
}
