package com.dralevo.aparte.core.sync

// One cloud record: its name, type, field bytes and saved system fields.
class CloudRecord(
    val name: String,
    val type: String,
    val fields: Map<String, ByteArray>,
    val systemFields: ByteArray?,
)
