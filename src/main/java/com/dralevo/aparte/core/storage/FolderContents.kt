package com.dralevo.aparte.core.storage

/**
 * How much a folder holds: the counts of folders, meetings and pages in it.
 */
data class FolderContents(
    val folders: Int = 0,
    val meetings: Int = 0,
    val pages: Int = 0,
)
