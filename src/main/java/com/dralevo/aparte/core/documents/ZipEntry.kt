package com.dralevo.aparte.core.documents

/**
 * Sizes and offset are byte counts in the archive, held as Long.
 */
internal class ZipEntry(
    val name: String,
    val method: Int,
    val flags: Int,
    val compressedSize: Long,
    val size: Long,
    val offset: Long,
)
