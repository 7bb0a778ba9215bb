package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroupRepository
import kotlinx.coroutines.flow.update

/**
 * Confirming a folder name either renames an existing folder or creates one, and
 * can carry a selection in with it.
 *
 * A created folder's parent is expanded. Moving a selection into the new folder
 * clears the selection first.
 */
suspend fun confirmGroupName(
    sheet: LibrarySheet.GroupName,
    store: MeetingGroupRepository,
    name: String,
    presenter: LibraryPresenter,
) {
    val id = sheet.id
    // A non-null id only renames; nothing is created, expanded or moved.
    if (id != null) {
        store.rename(id, name)
        return
    }
    val now = presenter.wallClock.epochMillis()
    val parentId = sheet.parentId
    // On a null result nothing is expanded and the selection stays.
    val created = store.create(name = name, now = now, parentId = parentId) ?: return
    presenter.expand(parentId)
    if (sheet.moving.isNotEmpty()) {
        presenter._state.update { it.copy(selected = emptySet()) }
        store.move(ids = sheet.moving, groupId = created)
    }
}
