package com.dralevo.aparte.core.storage.db

/** [system_fields] is compared by reference in equals, by content in hashCode and toString. */
data class Sync_record(val name: String, val type: String, val local_key: String, val parent: String?, val keys: String, val system_fields: ByteArray?, val state: Long)
