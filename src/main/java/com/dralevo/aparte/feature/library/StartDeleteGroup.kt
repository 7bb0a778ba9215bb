package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.tree

import kotlinx.coroutines.flow.update

/** Opens the delete-group confirm with the group's [MeetingGroupRepository.contents]
 *  and whether the active recording sits inside the subtree. */
internal suspend fun startDeleteGroup(
    store: MeetingGroupRepository,
    id: Long,
    presenter: LibraryPresenter,
    group: MeetingGroup,
) {
    val contents = store.contents(id)
    // The subtree under id, built from presenter.known, as a set for membership checks.
    val inside = tree(presenter.known).subtree(id).toSet()
    val current = presenter.active
    // False with no active meeting; an active id missing from meetings gives null, not in the set.
    val recording = current != null &&
        presenter.meetings.firstOrNull { it.id == current }?.groupId in inside
    presenter._state.update {
        it.copy(sheet = LibrarySheet.DeleteGroup(id, group.name, contents, recording))
    }
}
