/*
 * Serializable kind and ref pair with a Long index that decodes as 0 when absent.
 */
package com.dralevo.aparte.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class SavedChatSource(
    val kind: String,
    val ref: String,
    val index: Long = 0,
)
