package com.dralevo.aparte.core.storage

/**
 * Persisted note-assistant conversation, one thread per page.
 */
interface NoteChatRepository {
    /** The page's saved thread. */
    suspend fun load(pageId: Long?): List<SavedChatEntry>

    /** Saves the page's thread. */
    suspend fun save(pageId: Long?, entries: List<SavedChatEntry>, now: Long)

    /** Deletes the page's thread. */
    suspend fun clear(pageId: Long?)
}
