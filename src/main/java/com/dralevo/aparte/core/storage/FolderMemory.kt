package com.dralevo.aparte.core.storage

/** A folder's standing memory. */
data class FolderMemory(
    val groupId: Long,
    val text: String,
    val summary: String,
    /** Fingerprint of the contents [text] was made from, if known. */
    val sourceHash: String?,
    val updatedAt: Long,
)
