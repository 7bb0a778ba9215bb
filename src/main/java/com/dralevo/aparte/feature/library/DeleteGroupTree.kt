package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroupRepository

/**
 * Deletes the folder and its subtree, passing the active id along when there
 * is one.
 */
suspend fun deleteGroupTree(
    store: MeetingGroupRepository,
    sheet: LibrarySheet.DeleteGroup,
    presenter: LibraryPresenter,
) {
    // With no active id this passes an empty set, never a null entry.
    store.deleteTree(sheet.id, setOfNotNull(presenter.active))
}
