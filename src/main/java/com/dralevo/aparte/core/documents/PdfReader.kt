package com.dralevo.aparte.core.documents

/**
 * Reads the text out of a PDF, bounded to the first pages. The parsing
 * library lives away from the caller, so this is an interface, and [None] is
 * the quiet stand-in where there is no implementation. [available] reports
 * whether this process can read PDFs at all.
 */
interface PdfReader {
    /** Whether this process can read PDFs at all. */
    val available: Boolean

    /** The text of the first [maxPages] pages, OCRing at most [maxOcrPages] of them by [ocr]; null when the file could not be read. */
    suspend fun read(bytes: ByteArray, maxPages: Int, ocr: ImageOcr, maxOcrPages: Int): PdfPages?

    /** The reader beyond every bridge: always refuses, never available. */
    object None : PdfReader {
        override val available: Boolean get() = false

        // Every argument is ignored, including the OCR reader. Null here looks the same as an
        // unreadable file, so callers check `available` to tell the two apart.
        override suspend fun read(bytes: ByteArray, maxPages: Int, ocr: ImageOcr, maxOcrPages: Int): PdfPages? = null
    }
}
