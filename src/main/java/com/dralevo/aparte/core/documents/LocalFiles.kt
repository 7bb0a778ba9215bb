package com.dralevo.aparte.core.documents

/**
 * The file contract documents are read by, behind one abstraction so each
 * platform can bring its own implementation.
 */
interface LocalFiles {
    /** Ask the operating system for documents; the chosen paths, or null when the dialog was cancelled or missing. */
    suspend fun pick(): List<String>?

    /** The size in bytes of the file at [path], or null when it cannot be read. */
    suspend fun size(path: String): Long?

    /** The contents of the file at [path], or null when it cannot be read. */
    suspend fun bytes(path: String): ByteArray?

    /** The bare file name of [path]: everything after its last slash (or a Windows-style backslash), casing preserved. */
    fun name(path: String): String = path.substringAfterLast('/').substringAfterLast('\\')
}
