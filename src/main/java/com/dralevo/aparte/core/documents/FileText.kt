package com.dralevo.aparte.core.documents

/**
 * Text pulled out of one file, and what matters about the read once that
 * text is about to be used in a prompt. Long text is kept to a budget and
 * marked as cut.
 */
data class FileText(
    /** The file's name. */
    val name: String,
    val kind: FileKind,
    /** Size of the file in bytes. */
    val size: Long,
    /** The kept text, ready for the prompt. */
    val text: String,
    val pages: Int? = null,
    /** Set when a long file was not read to its end. */
    val readPages: Int? = null,
    /** Pages that arrived as pictures and were read with OCR, not text. */
    val ocrPages: Int = 0,
    val hidden: Int = 0,
    /** [text] was cut to fit the character budget. */
    val cut: Boolean = false,
) {
    /**
     * True for a picture read without OCR, which still counts as a successful read.
     */
    val empty: Boolean get() = text.isBlank()
}
