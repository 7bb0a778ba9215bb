package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.FolderMemoryContext
import org.koin.core.scope.Scope

private class SourceMemoryLookup(private val scope: Scope) : suspend (String) -> String? {
    /**
     * A null from forSource is returned as is; the context is resolved per call.
     */
    override suspend operator fun invoke(source: String) = scope.get<FolderMemoryContext>(null, null).forSource(source)
}
