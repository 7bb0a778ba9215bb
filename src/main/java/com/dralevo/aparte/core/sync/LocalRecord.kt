package com.dralevo.aparte.core.sync

import kotlinx.serialization.json.JsonElement

/**
 * The syncable fields of a record, as read for merging.
 */
class LocalRecord(
    val type: RecordType,
    val key: String,
    val name: String?,
    val parent: String?,
    val body: Map<String, JsonElement>,
)
