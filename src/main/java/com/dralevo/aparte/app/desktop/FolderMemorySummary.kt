package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.FolderMemoryLearning
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import org.koin.core.scope.Scope

private suspend fun folderMemorySummary(scope: Scope, id: Long): String? {
    // A blank summary is treated the same as no stored memory.
    val summary = scope.get<FolderMemoryRepository>().memory(id)?.summary?.takeIf(String::isNotBlank)
        ?: return null
    // A stored summary is withheld whenever learning is inactive.
    if (!scope.get<FolderMemoryLearning>().active()) return null
    return summary
}
