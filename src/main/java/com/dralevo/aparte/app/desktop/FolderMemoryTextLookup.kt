package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.FolderMemoryContext
import org.koin.core.scope.Scope

private class FolderMemoryTextLookup(private val scope: Scope) : suspend (String) -> Pair<String, String>? {
    /**
     * Keeps only the prefix and the memory's text; yields null when memoryOf finds nothing for the
     * path.
     */
    override suspend operator fun invoke(path: String): Pair<String, String>? =
        scope.get<FolderMemoryContext>(null, null).memoryOf(path)?.let { (prefix, m) -> prefix to m.text }
}
