package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.FolderMemoryContext
import com.dralevo.aparte.core.model.MeetingId
import org.koin.core.scope.Scope

/**
 * FolderMemoryContext is resolved per call; a null lookup result passes straight through to the
 * caller.
 */
private class MeetingFolderMemoryLookup(private val scope: Scope) : suspend (MeetingId) -> String? {
    override suspend operator fun invoke(id: MeetingId): String? = scope.get<FolderMemoryContext>().forMeeting(id)
}
