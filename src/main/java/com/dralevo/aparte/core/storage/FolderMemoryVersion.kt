package com.dralevo.aparte.core.storage

/** One recorded step of a folder's memory: what it replaced, reachable to undo. */
data class FolderMemoryVersion(
    val id: Long,
    val groupId: Long,
    val change: String,
    val before: String,
    val beforeSummary: String,
    val at: Long,
)
