/*
 * Serializable labelled action record; missing failed or undone fields decode as false.
 */
package com.dralevo.aparte.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class SavedAction(
    val label: String,
    val failed: Boolean = false,
    val undone: Boolean = false,
)
