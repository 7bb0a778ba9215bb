package com.dralevo.aparte.core.storage

/** Limits for saved note chats. */
object NoteChats {
    /**
     * Cap on the number of entries kept in one page's saved chat thread.
     */
    const val MAX_ENTRIES = 200
}
