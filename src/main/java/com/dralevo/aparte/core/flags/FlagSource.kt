/*
 * Suspending supplier of raw string flag values, or null.
 */
package com.dralevo.aparte.core.flags

interface FlagSource {
    suspend fun fetch(): Map<String, String>?
}
