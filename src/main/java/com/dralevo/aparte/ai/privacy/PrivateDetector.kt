package com.dralevo.aparte.ai.privacy

/** A source of private-data [Finding]s for a piece of text. */
interface PrivateDetector {
    val name: String
    /**
     * Suspending, so it can only be called from a coroutine.
     */
    suspend fun scan(text: String): List<Finding>
}
