package com.dralevo.aparte.core.storage

/**
 * Finding and re-reading past speech.
 */
interface MeetingSearch {
    /**
     * Find segments of past speech matching [query], at most [limit] of them.
     */
    suspend fun searchSegments(query: String, limit: Int = SEARCH_LIMIT): List<SegmentHit>

    /**
     * How fast people spoke across saved meetings; null while no speech has been saved.
     */
    suspend fun speechRate(): SpeechRate?

    /**
     * Default for the limit of searchSegments; a limit the caller passes replaces it.
     */
    companion object {
        /** The default number of search results. */
        const val SEARCH_LIMIT = 50
    }
}
