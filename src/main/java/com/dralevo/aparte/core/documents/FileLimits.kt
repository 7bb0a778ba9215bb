package com.dralevo.aparte.core.documents

/** Size and count limits for attached files. */
object FileLimits {
    const val MAX_FILES = 5

    /**
     * This is 20,971,520 bytes, a Long so it compares with file sizes.
     */
    const val MAX_BYTES = 20 * 1024 * 1024L

    const val MAX_CHARS = 100_000

    /**
     * It is twice MAX_CHARS, so two files at the per-file cap reach it.
     */
    const val MAX_MESSAGE_CHARS = 200_000

    /** Pages looked at per PDF. */
    const val MAX_PDF_PAGES = 300

    /** Pages read by text recognition per document. */
    const val MAX_OCR_PAGES = 30

    /** Cap on any one unzipped entry, against zip bombs. */
    const val MAX_UNZIPPED_BYTES = 64 * 1024 * 1024

    const val MAX_NAME = 120

    /** Size limit for an image that is sent. */
    const val MAX_SEND_IMAGE_BYTES = 5 * 1024 * 1024L
}
