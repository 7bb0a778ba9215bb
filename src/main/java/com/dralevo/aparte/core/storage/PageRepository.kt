package com.dralevo.aparte.core.storage

import kotlinx.coroutines.flow.Flow

/**
 * The note book's metadata: identity, kind and placement rows. The text lives in one
 * .md file per note.
 */
interface PageRepository {
    /**
     * Each emission is the whole book, not just the pages that changed.
     */
    fun observe(): Flow<List<Page>>

    /** Everything in the book, unobserved. */
    suspend fun pages(): List<Page>

    /**
     * Null when no page has this id.
     */
    suspend fun page(id: Long): Page?

    /** Creates a new page with the text it opens with; null when the title is refused. */
    suspend fun create(title: String, kind: PageKind, groupId: Long?, text: String, now: Long): Page?

    /**
     * Read from the note's .md file, not from the metadata row.
     */
    suspend fun text(id: Long): String?

    /** The page's text as stored; by default the same as [text]. */
    suspend fun rawText(id: Long): String? = text(id)

    /** Saves text as stored; by default ignores `locked` and delegates to [save]. */
    suspend fun saveRaw(id: Long, text: String, locked: Boolean, now: Long): Boolean =
        save(id, text, now)

    /**
     * Overriding saveRaw alone leaves this behavior as implemented.
     */
    suspend fun save(id: Long, text: String, now: Long): Boolean

    suspend fun rename(id: Long, title: String, now: Long): Boolean

    /** Null groupId files the page under unfiled. */
    suspend fun move(id: Long, groupId: Long?)

    suspend fun setKind(id: Long, kind: PageKind)

    /**
     * The note's text lives in its own file, apart from the metadata row.
     */
    suspend fun delete(id: Long)

    /** Erases every note file. */
    fun eraseFiles()
}
