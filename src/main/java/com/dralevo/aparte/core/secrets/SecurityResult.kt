/*
 * Security action outcomes: done, wrong PIN, or failure carrying a message.
 */
package com.dralevo.aparte.core.secrets

sealed interface SecurityResult {
    data object Done : SecurityResult
    data object WrongPin : SecurityResult
    data class Failed(val message: String) : SecurityResult
}
