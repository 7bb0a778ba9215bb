package com.dralevo.aparte.ai.skills

/**
 * A snapshot of what a folder holds: its [path], the number of [items], the rendered [text], and a
 * [hash] fingerprinting that content.
 */
data class FolderSnapshot(
    val groupId: Long,
    val path: String,
    val items: Int,
    val text: String,
    val hash: String,
)
