package com.dralevo.aparte.feature.notes

/** Opens audio attachments of a notebook page. */
interface NoteAudio {
    /** Opens the attachment [name] on page [pageId] as an [AudioClip], or null. */
    suspend fun open(pageId: Long, name: String): AudioClip?
}
