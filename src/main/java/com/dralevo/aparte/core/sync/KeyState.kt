package com.dralevo.aparte.core.sync

/** Last-known state for one key: its content hash, the update time we set, and whether a write is unconfirmed. */
data class KeyState(val hash: String, val time: Long, val pending: Boolean)
