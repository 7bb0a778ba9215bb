/*
 * Pairs a blob hash with its stored Long value; neither may be null.
 */
package com.dralevo.aparte.core.audit.db

data class OldestStoredBlobs(
    val hash: String,
    val stored: Long,
)
