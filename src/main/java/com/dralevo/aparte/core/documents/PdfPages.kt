package com.dralevo.aparte.core.documents

/**
 * Text recovered from a PDF's pages, the plain value a [PdfReader] hands back.
 *
 * @property pages the page count of the whole document
 * @property texts the text of the pages that were read, one entry per page,
 *   OCR text already merged in for pages that carried only a scan
 * @property hidden the count of hidden text items that were found
 * @property ocrPages pages that were scans with no text layer and were read by image OCR
 * @property locked whether the file asked for a password
 */
data class PdfPages(val pages: Int, val texts: List<String>, val hidden: Int = 0, val ocrPages: Int = 0, val locked: Boolean = false)
