/*
 * Pairs a type string with a local_key, and equality and hashing use both.
 */
package com.dralevo.aparte.core.storage.db

data class RecordKeys (
    val type: kotlin.String,
    val local_key: kotlin.String,
)
