package com.dralevo.aparte.feature.notes

/**
 * The file operations the markdown importer needs: reading a note and
 * locating a file referenced from it.
 */
interface MarkdownFiles {
    /** The file at [path], or null when it is not there. */
    suspend fun read(path: String): ByteArray?

    /** The file named [relative] sitting next to [path], if it is there. */
    suspend fun beside(path: String, relative: String): String?
}
