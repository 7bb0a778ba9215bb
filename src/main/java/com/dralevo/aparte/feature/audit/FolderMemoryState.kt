package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.storage.FolderMemoryVersion

/**
 * selected holds only an id, so current is null when no listed folder matches it.
 */
data class FolderMemoryState(
    val folders: List<FolderMemoryView> = emptyList(),
    val selected: Long? = null,
    val versions: List<FolderMemoryVersion> = emptyList(),
) {
    // The selected folder, looked up in the current list.
    val current: FolderMemoryView? get() = folders.firstOrNull { it.groupId == selected }
}
