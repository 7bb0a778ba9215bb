package com.dralevo.aparte.core.documents

/**
 * Reads the old binary Word format, .doc. The implementation lives away from
 * the caller, so this stays an interface, and [None] is the quiet stand-in
 * where there is no such reader.
 */
interface LegacyDocReader {
    /** Whether this process can read the old format at all. */
    val available: Boolean

    /** The text of [bytes], or null when they are not a document this reader understands (or it cannot run). */
    suspend fun read(bytes: ByteArray): Extracted?

    /** The reader beyond every bridge: always refuses, never available. */
    object None : LegacyDocReader {
        override val available: Boolean get() = false

        // Null matches an implementation refusing unknown bytes, so only `available` tells a
        // missing reader apart from a refused document.
        override suspend fun read(bytes: ByteArray): Extracted? = null
    }
}
