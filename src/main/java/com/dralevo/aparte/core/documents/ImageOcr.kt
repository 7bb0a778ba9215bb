package com.dralevo.aparte.core.documents

/**
 * OCR for one picture: the words inside it, or null when it holds none
 * readable. The implementation lives away from the caller, so this is an
 * interface, and [None] is the quiet stand-in where no image OCR exists:
 * a scan read quietly empty is the truthful result there, not an error.
 */
interface ImageOcr {
    /** Whether this process can run image OCR at all. */
    val available: Boolean

    /** The recognized text of [bytes], or null when nothing readable is inside or the picture does not decode. */
    suspend fun read(bytes: ByteArray): String?

    /** The reader beyond every bridge: always reads blank, never available. */
    object None : ImageOcr {
        override val available: Boolean get() = false

        // Null is also what an implementation returns for a picture with no readable text, so
        // callers treat this as a scan read empty, not a failure.
        override suspend fun read(bytes: ByteArray): String? = null
    }
}
