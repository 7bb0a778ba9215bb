package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.storage.MeetingGroup

/**
 * Resolves a folder's full path ("Work/Acme/Standups"). Cycle-safe and depth-capped against a stale
 * index, and a missing ancestor simply ends the walk at the root rather than throwing.
 */
object FolderPaths {
    private const val MAX_DEPTH = 16

    fun path(
        id: Long,
        byId: Map<Long, MeetingGroup>,
    ): String {
        val group = byId[id] ?: return ""
        // The walk stops at a null or unknown parent. take caps a cycle, so A↔B yields 16 names
        // rather than looping forever. Reversing puts the root first.
        return generateSequence(group) { g -> g.parentId?.let(byId::get) }
            .take(MAX_DEPTH)
            .toList()
            .asReversed()
            .joinToString("/") { it.name }
    }
}
