package com.dralevo.aparte.feature.library

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.Pages
import com.dralevo.aparte.core.storage.tree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Library actions on pages and folders: each one updates the library state and launches the
 * matching storage work.
 */
@StabilityInferred(parameters = 0)
class LibraryPresenter(
    // Template titles fall back to the current date in the display time zone.
    private val wallClock: WallClock,
    private val format: TimeFormat,
    private val scope: CoroutineScope,
    private val groups: MeetingGroupRepository?,
    private val pages: PageRepository?,
    private val access: WriteAccess,
    private val _state: MutableStateFlow<LibraryUiState>,
) {
    /**
     * Must be assigned before rename, delete or any folder action runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stored: List<Page>
    /**
     * Read by every folder lookup and tree check, so it must be assigned before those run, or they
     * throw.
     */
    private lateinit var known: List<MeetingGroup>

    /**
     * Undoes the last import: clears the notice, closes the open page if it was one of the imported
     * pages, and undoes the import in the store.
     */
    fun undoImport() {
        // With no notice there is nothing to undo; with no page store the notice stays shown.
        val notice = _state.value.imported ?: return
        val store = pages ?: return
        _state.update {
            // Clearing the notice and closing an imported page happen in one update, so no state
            // shows a page that is being removed.
            it.copy(page = if (it.page in notice.pages) null else it.page, imported = null)
        }
        scope.launch { undoImportJob(notice, store) }
    }

    /** Dismisses the import notice without undoing the import. */
    fun dismissImport() {
        _state.update { it.copy(imported = null) }
    }

    // ── New page ─────────────────────────────────────────────────────────────

    /** Opens the new-page sheet, optionally already targeted at an existing folder. */
    fun startNewPage(groupId: Long?) {
        if (!access.allows(WriteAction.CREATE)) return
        if (pages == null) return
        // The return inside let leaves startNewPage itself, so an unknown folder id opens no
        // sheet, while a null id targets the top level.
        val group = groupId?.let { requested -> known.firstOrNull { it.id == requested } ?: return }
        _state.update {
            it.copy(sheet = LibrarySheet.NewPage(targetId = group?.id, targetName = group?.name))
        }
    }

    /** Retargets the open page sheet. Null is the top level; an id is an existing folder. */
    fun setNewPageGroup(groupId: Long?) {
        val sheet = _state.value.sheet as? LibrarySheet.NewPage ?: return
        // An unknown folder id leaves the sheet's current target unchanged.
        val group = groupId?.let { requested -> known.firstOrNull { it.id == requested } ?: return }
        _state.update { it.copy(sheet = sheet.copy(targetId = group?.id, targetName = group?.name)) }
    }

    /** The default title for [kind] at the current time in the display time zone. */
    fun newPageTitle(kind: PageKind): String =
        PageTemplates.defaultTitle(kind, wallClock.epochMillis(), format.timeZone)

    /**
     * Confirms the sheet into a new page of [kind]. A title that [Pages.title] rejects becomes the
     * template's default.
     */
    fun confirmNewPage(
        title: String,
        kind: PageKind,
    ) {
        if (!access.allows(WriteAction.CREATE)) return
        val sheet = _state.value.sheet as? LibrarySheet.NewPage ?: return
        val store = pages ?: return
        // Read once so the fallback title and the job use the same instant.
        val now = wallClock.epochMillis()
        val resolved = Pages.title(title) ?: PageTemplates.defaultTitle(kind, now, format.timeZone)
        // The sheet was captured above, so the job still gets its target after the state is
        // cleared.
        _state.update { it.copy(sheet = null) }
        scope.launch { confirmNewPageJob(store, resolved, kind, sheet, now, this@LibraryPresenter) }
    }

    // ── Rename ───────────────────────────────────────────────────────────────

    /** Opens a rename sheet seeded with the page's current title. */
    fun startRenamePage(id: Long) {
        if (!access.allows()) return
        val page = stored.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(sheet = LibrarySheet.RenamePage(id, page.title)) }
    }

    /** Commits the rename. An invalid title keeps the sheet open and changes nothing. */
    fun confirmRenamePage(text: String) {
        if (!access.allows()) return
        val sheet = _state.value.sheet as? LibrarySheet.RenamePage ?: return
        val store = pages ?: return
        // A rejected title returns before the sheet closes, so the user can correct it in place.
        if (Pages.title(text) == null) return
        _state.update { it.copy(sheet = null) }
        scope.launch { confirmRenamePageJob(store, sheet, text, this@LibraryPresenter) }
    }

    // ── Move ─────────────────────────────────────────────────────────────────

    /** Moves a page into [groupId] (`null` is the top level). A folder that is not known is ignored. */
    fun movePage(
        id: Long,
        groupId: Long?,
    ) {
        if (!access.allows()) return
        val store = pages ?: return
        // A null groupId skips this check because the top level is always a valid target.
        if (groupId != null && known.none { it.id == groupId }) return
        scope.launch { movePageJob(store, id, groupId) }
    }

    // ── Delete ───────────────────────────────────────────────────────────────

    fun startDeletePage(id: Long) {
        if (!access.allows()) return
        val page = stored.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(sheet = LibrarySheet.DeletePage(id, page.title)) }
    }

    fun confirmDeletePage() {
        if (!access.allows()) return
        // Only a delete sheet that is still open can be confirmed, so a repeated confirm does
        // nothing.
        val sheet = _state.value.sheet as? LibrarySheet.DeletePage ?: return
        val store = pages ?: return
        _state.update { it.copy(sheet = null) }
        scope.launch { confirmDeletePageJob(store, sheet) }
    }

    // ── Folders ──────────────────────────────────────────────────────────────

    /** Opens the create-group sheet, carrying the meetings in [moving]. */
    fun startNewGroup(moving: List<MeetingId> = emptyList()) {
        if (!access.allows(WriteAction.CREATE)) return
        if (groups == null) return
        // A null editingId and an empty name mean a new group, not a rename.
        _state.update { it.copy(sheet = LibrarySheet.GroupName(editingId = null, "", moving = moving)) }
    }

    /**
     * Opens the new-folder sheet under [parentId] (`null` is top level). An unknown parent, or one the
     * folder tree does not allow creating in, is ignored.
     */
    fun startNewFolder(parentId: Long?) {
        if (!access.allows(WriteAction.CREATE)) return
        if (groups == null) return
        val parent = parentId?.let { requested -> known.firstOrNull { it.id == requested } ?: return }
        // Checked against the resolved parent, so the sheet never targets a folder the tree
        // rejects.
        if (!canCreateIn(parent?.id)) return
        _state.update {
            it.copy(
                sheet =
                    LibrarySheet.GroupName(
                        editingId = null,
                        "",
                        parentId = parent?.id,
                        parentName = parent?.name,
                    ),
            )
        }
    }

    /** Whether the folder tree allows a new folder under [parentId]. */
    fun canCreateIn(parentId: Long?): Boolean = tree(known).canCreateIn(parentId)

    /** Whether the folder can move under [parentId]; staying where it is always counts. */
    fun canMoveFolder(
        id: Long,
        parentId: Long?,
    ): Boolean =
        known.firstOrNull { it.id == id }?.parentId == parentId ||
            tree(known).canMove(id, parentId)

    /**
     * Moves a folder under [parentId] (`null` is the top level), unless it is already there or the
     * folder tree does not allow the move.
     */
    fun moveFolder(
        id: Long,
        parentId: Long?,
    ) {
        if (!access.allows()) return
        val store = groups ?: return
        // Already in place returns early. When id is not a known folder and parentId is null, both
        // sides are null, so this also returns.
        if (known.firstOrNull { it.id == id }?.parentId == parentId) return
        // The tree decides which moves are allowed; a rejected move launches no store work.
        if (!tree(known).canMove(id, parentId)) return
        scope.launch { moveFolderJob(store, id, parentId, this@LibraryPresenter) }
    }
}
