/*
 * Supplies two term lists, custom and allowed, each fetched by a suspending call.
 */
package com.dralevo.aparte.ai.privacy

interface PrivacyTerms {
    suspend fun custom(): List<String>
    suspend fun allowed(): List<String>
    /**
     * Returns empty lists from both calls.
     */
    object None : PrivacyTerms {
        override suspend fun custom() = emptyList<String>()
        override suspend fun allowed() = emptyList<String>()
    }
}
