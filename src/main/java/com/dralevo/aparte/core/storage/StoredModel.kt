/*
 * Serializable model entry; its JSON uses the keys name and context for displayName and
 * contextTokens.
 */
package com.dralevo.aparte.core.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class StoredModel(
    @SerialName("id") val id: String,
    @SerialName("name") val displayName: String,
    @SerialName("context") val contextTokens: Int,
)
