package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.storage.MeetingGroup
import kotlinx.coroutines.flow.Flow

/** Keeps the group list in the presenter's state live from storage. */
internal class GroupsSync(private val groups: Flow<List<MeetingGroup>>, private val presenter: RecorderPresenter) {
    suspend fun run() {
        // Suspends while the flow keeps emitting; cancel the calling coroutine to stop it.
        groups.collect(GroupsSyncCollector(presenter))
    }

}
