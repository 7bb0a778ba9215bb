package com.dralevo.aparte.core.storage

/**
 * A page imported from disk, with the [source] it came from and the number of
 * [files] it was built from.
 */
data class ImportedPage(val page: Page, val source: String, val files: Int)
