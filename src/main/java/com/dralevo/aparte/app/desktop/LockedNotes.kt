package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.PageRepository

/** What password-protecting a note needs: the notes' source envelopes and a way to replace them. */
interface LockedNotes {
    /** id -> current content envelope, for every note that has one. */
    suspend fun envelopes(): Map<Long, String>

    /** Store a sealed envelope. False when the note changed since [expected] was read. */
    suspend fun replace(id: Long, expected: String, envelope: String): Boolean
}

/** The locked notes kept as pages: each locked page's stored envelope. */
internal class PageLockedNotes(private val pages: PageRepository) : LockedNotes {
    override suspend fun envelopes(): Map<Long, String> =
        pages.pages().filter { it.locked }.mapNotNull { page -> pages.rawText(page.id)?.let { page.id to it } }.toMap()

    override suspend fun replace(id: Long, expected: String, envelope: String): Boolean =
        pages.rawText(id) == expected && pages.saveRaw(id, envelope, locked = true, now = System.currentTimeMillis())
}
