package com.dralevo.aparte.core.storage.db

/** [payload] is compared by reference in equals, by content in hashCode and toString. */
data class Sync_parked(val name: String, val type: String, val payload: ByteArray)
