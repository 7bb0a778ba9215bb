package com.dralevo.aparte.core.sync

// How an entry's most recent change stands. An unknown code reads as IDLE.
enum class EntryState(val code: Long) {
    IDLE(0), SAVE(1), DELETE(2), BLOCKED(3);

    companion object {
        /**
         * of(7) gives IDLE, so an unrecognised stored code never throws.
         */
        fun of(code: Long): EntryState = entries.firstOrNull { it.code == code } ?: IDLE
    }
}
