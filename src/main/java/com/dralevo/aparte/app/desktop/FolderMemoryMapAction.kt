package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.FolderMemoryContext
import org.koin.core.scope.Scope

/**
 * Takes no arguments; the context is fetched from the scope on every single invocation.
 */
private class FolderMemoryMapAction(private val scope: Scope) : suspend () -> String? {
    override suspend operator fun invoke(): String? = scope.get<FolderMemoryContext>(null, null).map()
}
