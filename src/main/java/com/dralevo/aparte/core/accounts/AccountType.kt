package com.dralevo.aparte.core.accounts

/** What an account is for. */
enum class AccountType(val id: String) {
    PERSONAL("personal"),
    WORK("work");

    companion object {
        /**
         * A null or unknown id gives null, not a default type.
         */
        fun of(id: String?): AccountType? = entries.firstOrNull { it.id == id }
    }
}
