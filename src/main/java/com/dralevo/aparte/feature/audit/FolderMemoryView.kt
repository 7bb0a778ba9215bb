package com.dralevo.aparte.feature.audit

/** One folder's memory for display. */
data class FolderMemoryView(
    val groupId: Long,
    val path: String,
    val text: String,
    val summary: String,
    val updatedAt: Long,
    val waiting: Boolean,
)
