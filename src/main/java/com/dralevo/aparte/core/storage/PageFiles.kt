package com.dralevo.aparte.core.storage

/**
 * Raw access to the note .md files themselves, below the repository's identity and
 * structure layer.
 */
interface PageFiles {
    /** @param name a bare .md file name, never a path. */
    fun read(name: String): String?

    fun write(name: String, text: String)

    /**
     * Takes the same bare .md file name as read, never a path.
     */
    fun delete(name: String)

    /** Removes every note file. */
    fun clear()
}
