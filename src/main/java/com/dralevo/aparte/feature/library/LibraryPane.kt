/*
 * Draws the library sidebar and routes its input to a LibraryPresenter: a file drop target wraps
 * the column, then come the search field, caller slots, an optional import banner and one body
 * chosen from search results, an empty state or the flattened folder tree. A LibraryDragState
 * remembered once per pane is shared by every drop zone and drag source in the tree. A PressKeys
 * object records the Meta and Shift state of each press so meeting rows can pass toggle and extend
 * flags to presenter.click. Two pointer loops on the body feed this: one records the keys before
 * children see a press, the other opens the blank-area menu after they do.
 */
package com.dralevo.aparte.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.EmptyState
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SearchField
import com.dralevo.aparte.ui.designsystem.SectionHeader
import com.dralevo.aparte.ui.designsystem.accessibilityList
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.highlighted
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.secondaryClick

/**
 * The library sidebar: the search field, the caller's pinned rows, then either the search
 * results or the folder tree with its meetings and pages. Rows carry their menus on a secondary
 * click, drag onto folders, and files dropped on the pane are imported.
 */
@Composable
fun LibraryPane(
    state: LibraryUiState,
    presenter: LibraryPresenter,
    modifier: Modifier = Modifier,
    searchFocusRequester: FocusRequester? = null,
    pinButton: @Composable () -> Unit = {},
    chatPane: (@Composable () -> Unit)? = null,
) {
    // Remembered for the pane's lifetime so the zones rows register survive recomposition; the
    // rules are reassigned on every composition so they always call the current presenter's
    // canDrop.
    val drag = remember { LibraryDragState() }
    drag.rules = presenter::canDrop
    // A plain object, not Compose state: writing its flags causes no recomposition, and row click
    // handlers read whatever the last press set.
    val keys = remember { PressKeys() }
    // Set only by a secondary click on blank space and cleared only by the menu's dismiss.
    var blankMenu by remember { mutableStateOf(false) }
    Column(
        modifier.dropTarget(
            onHover = { if (!it) drag.leaveFiles() },
            filesOnly = true,
            onMove = { at -> if (presenter.importing) drag.hoverFiles(LibraryStrings.IMPORT, at) },
            onDrop = { transfer, at ->
                drag.leaveFiles()
                presenter.importFiles(transfer.files, (drag.filesTarget(at) as? DropTarget.Group)?.id)
            },
        ),
    ) {
        SearchField(
            state.query,
            presenter::query,
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            placeholder = LibraryStrings.SEARCH,
            focusRequester = searchFocusRequester,
        )
        // Caller slots: pinButton draws nothing by default and chatPane is skipped when null.
        pinButton()
        chatPane?.invoke()
        // The banner is shown only while state.imported holds a notice.
        state.imported?.let { ImportBanner(it, presenter) }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(keys) { awaitPointerEventScope { awaitPressKeys(keys) } }
                .pointerInput(Unit) { awaitPointerEventScope { awaitBlankSecondaryClick { blankMenu = true } } },
        ) {
            // Search takes precedence: if either result list is non-null, even an empty one,
            // Results is shown, so a search with no hits shows the no-results label instead of the
            // tree. The empty state appears only with no search and no nodes.
            when {
                state.results != null || state.pageResults != null -> Results(state, presenter)
                state.nodes.isEmpty() -> EmptyState(LibraryStrings.EMPTY_TITLE, LibraryStrings.EMPTY_MESSAGE)
                else -> Tree(state, presenter, drag, keys)
            }
            // Each item is dropped by takeIf when its presenter flag is off, so with neither
            // grouping nor writing the menu has no items.
            ActionMenu(
                blankMenu,
                listOfNotNull(
                    MenuItem(LibraryStrings.NEW_GROUP_MENU, element = ElementId.NEW_GROUP) { presenter.startNewFolder(null) }
                        .takeIf { presenter.grouping },
                    MenuItem(LibraryStrings.NEW_PAGE_TITLE, element = ElementId.NEW_PAGE) { presenter.startNewPage(null) }
                        .takeIf { presenter.writing },
                ),
                onDismiss = { blankMenu = false },
            )
        }
    }
}

/**
 * A one-line notice of the last import with an undo button; the label takes the spare width so the
 * button sits at the end.
 */
@Composable
private fun ImportBanner(notice: ImportNotice, presenter: LibraryPresenter) {
    Row(
        Modifier.testTag(LibraryTags.IMPORTED).fillMaxWidth().padding(10.dp, 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(LibraryStrings.imported(notice), style = Mac.type.caption, color = Mac.colors.secondaryLabel, modifier = Modifier.weight(1f))
        PushButton(LibraryStrings.UNDO_IMPORT, presenter::undoImport, Modifier.testTag(LibraryTags.UNDO_IMPORT))
    }
}

/** The search results: matching meetings and passages, then matching pages. */
@Composable
private fun Results(state: LibraryUiState, presenter: LibraryPresenter) {
    // Either list may be null when only the other holds results; orEmpty lets both be handled as
    // plain lists.
    val meetings = state.results.orEmpty()
    val pages = state.pageResults.orEmpty()
    LazyColumn(Modifier.testTag(LibraryTags.RESULTS).fillMaxSize().accessibilityList(LibraryStrings.RESULTS_LIST)) {
        // The no-results label appears only when both lists are empty, and each section header
        // only above a non-empty list.
        if (meetings.isEmpty() && pages.isEmpty()) item { Label(LibraryStrings.NO_RESULTS, color = Mac.colors.secondaryLabel, modifier = Modifier.padding(12.dp)) }
        if (meetings.isNotEmpty()) item { SectionHeader(LibraryStrings.MEETINGS_RESULTS) }
        items(meetings) { result ->
            // Both meeting and segment ids must match for the result to show as opened.
            val selected = state.opened?.let { it.meetingId == result.meetingId && it.segmentId == result.segmentId } == true
            ListRow(selected, { presenter.openResult(result) }, element = ElementId.OPEN_SEARCH_RESULT) {
                Column(Modifier.weight(1f)) {
                    Label(result.title, style = Mac.type.body, color = ListRowDefaults.label, maxLines = 1)
                    // The snippet is preferred and the time is the fallback; highlighted receives
                    // the accent colour at 30% alpha.
                    Label(highlighted(result.snippet ?: result.time, Mac.colors.accent.copy(alpha = 0.3f)), style = Mac.type.caption, color = ListRowDefaults.secondaryLabel, maxLines = 2)
                }
            }
        }
        if (pages.isNotEmpty()) item { SectionHeader(LibraryStrings.PAGES_RESULTS, Modifier.testTag(LibraryTags.PAGE_RESULTS)) }
        items(pages) { result ->
            ListRow(state.page == result.pageId, { presenter.selectPage(result.pageId) }, element = ElementId.OPEN_PAGE) {
                Column(Modifier.weight(1f)) {
                    Label(result.title, style = Mac.type.body, color = ListRowDefaults.label, maxLines = 1)
                    Label(result.snippet ?: result.meta, style = Mac.type.caption, color = ListRowDefaults.secondaryLabel, maxLines = 2)
                }
            }
        }
    }
}

/** The folder tree, flattened: headings, folder rows and indented entries. */
@Composable
private fun Tree(state: LibraryUiState, presenter: LibraryPresenter, drag: LibraryDragState, keys: PressKeys) {
    // Collected once for the whole tree and passed down to each meeting row, where it decides
    // whether the names item appears in its menu.
    val naming by presenter.namingAvailable.collectAsState()
    LazyColumn(Modifier.testTag(LibraryTags.LIST).fillMaxSize().accessibilityList(LibraryStrings.LIST)) {
        // Keyed by node key, so each row keeps its remembered menu flag and effects when the
        // flattened list shifts.
        items(state.nodes, key = { it.key }) { node ->
            when (node) {
                // Dropping on a dated heading takes an item out of its folder.
                is LibraryNode.Heading -> {
                    // When the heading leaves composition its drop zone is removed from the shared
                    // drag state under the same key it registered with.
                    DisposableEffect(node.key) { onDispose { drag.remove(node.key) } }
                    SectionHeader(node.title, Modifier.dropZone(drag, node.key, DropTarget.Ungrouped))
                }
                is LibraryNode.Folder -> FolderRow(state, presenter, drag, node.header)
                is LibraryNode.Item -> Box(Modifier.padding(start = (12 * node.depth).dp)) {
                    when (val entry = node.entry) {
                        is LibraryEntry.MeetingEntry -> MeetingRow(state, presenter, drag, keys, entry.row, naming)
                        is LibraryEntry.PageEntry -> PageEntryRow(state, presenter, drag, entry.row)
                    }
                }
            }
        }
    }
}

@Composable
private fun FolderRow(state: LibraryUiState, presenter: LibraryPresenter, drag: LibraryDragState, header: GroupHeader) {
    // Per-row flag for this folder's menu, opened by a secondary click on the row.
    var menu by remember { mutableStateOf(false) }
    // A row scrolled out of the list no longer takes drops.
    DisposableEffect(header.id) { onDispose { drag.remove("group-${header.id}") } }
    Box(
        Modifier
            .padding(start = (12 * header.depth).dp)
            .dropZone(drag, "group-${header.id}", DropTarget.Group(header.id), edges = true)
            .dragSource(drag, { DragPayload.Group(header.id, header.name) }, presenter::drop)
            .secondaryClick { menu = true },
    ) {
        ListRow(
            selected = state.folder == header.id || drag.hovered == DropTarget.Group(header.id),
            onClick = { presenter.focusFolder(header.id) },
            modifier = Modifier.testTag(LibraryTags.group(header.id)).semantics { contentDescription = LibraryStrings.groupDescription(header) },
        ) {
            GlyphIcon(
                if (header.collapsed) Glyph.CHEVRON_RIGHT else Glyph.CHEVRON_DOWN,
                ListRowDefaults.secondaryLabel,
                Modifier.pressable(RoundedCornerShape(4.dp), { presenter.toggleGroup(header.id) }),
                size = 10.dp,
            )
            Spacer(Modifier.width(4.dp))
            // A folder with no colour index uses the tinted accent colour.
            GlyphIcon(Glyph.FOLDER, header.colorIndex?.let { groupColor(it) } ?: ListRowDefaults.tint(Mac.colors.accent), size = 14.dp)
            Spacer(Modifier.width(6.dp))
            Label(header.name, style = Mac.type.body, color = ListRowDefaults.label, modifier = Modifier.weight(1f), maxLines = 1)
            Label(header.total.toString(), style = Mac.type.caption, color = ListRowDefaults.secondaryLabel)
        }
        ActionMenu(menu, folderMenu(state, presenter, header), onDismiss = { menu = false })
    }
}

/**
 * Builds the folder menu. listOfNotNull drops any item whose takeIf or let produced null, so the
 * page item needs writing and the type-default item needs at least one type option; new recording
 * is disabled while state.recording is true.
 */
private fun folderMenu(state: LibraryUiState, presenter: LibraryPresenter, header: GroupHeader): List<MenuItem> = listOfNotNull(
    MenuItem(LibraryStrings.newRecordingIn(header.name), enabled = !state.recording, element = ElementId.NEW_RECORDING_IN_GROUP) { presenter.newRecording(header.id) },
    MenuItem(LibraryStrings.NEW_PAGE_TITLE, element = ElementId.NEW_PAGE_IN_GROUP) { presenter.startNewPage(header.id) }.takeIf { presenter.writing },
    MenuItem(LibraryStrings.NEW_SUBFOLDER_MENU, enabled = presenter.canCreateIn(header.id), element = ElementId.NEW_SUBFOLDER) { presenter.startNewFolder(header.id) },
    MenuItem(LibraryStrings.RENAME_MENU, separated = true, element = ElementId.RENAME_GROUP) { presenter.startRenameGroup(header.id) },
    MenuItem(
        LibraryStrings.COLOR_MENU,
        element = ElementId.GROUP_COLOR,
        submenu = listOf(MenuItem(LibraryStrings.NO_COLOR, checked = header.colorIndex == null) { presenter.setGroupColor(header.id, null) }) +
            (0 until GROUP_COLORS).map { index ->
                MenuItem(LibraryStrings.color(index), checked = header.colorIndex == index) { presenter.setGroupColor(header.id, index) }
            },
    ),
    MenuItem(
        if (header.inheritedPrivateNumbers) LibraryStrings.PRIVATE_NUMBERS_INHERITED else LibraryStrings.PRIVATE_NUMBERS_MENU,
        checked = header.privateNumbers || header.inheritedPrivateNumbers,
        enabled = !header.inheritedPrivateNumbers,
        element = ElementId.PRIVATE_NUMBERS,
    ) { presenter.togglePrivateNumbers(header.id) },
    presenter.typeOptions().takeIf { it.isNotEmpty() }?.let { options ->
        MenuItem(
            LibraryStrings.TYPE_DEFAULT_MENU,
            element = ElementId.GROUP_TYPE_DEFAULT,
            submenu = options.map { option -> MenuItem(option.name) { presenter.toggleTypeDefault(header.id, option.id) } },
        )
    },
    MenuItem(LibraryStrings.MOVE_UP_MENU, enabled = header.index > 0, element = ElementId.MOVE_GROUP_UP) { presenter.moveGroup(header.id, -1) },
    MenuItem(LibraryStrings.MOVE_DOWN_MENU, enabled = header.index < header.siblings - 1, element = ElementId.MOVE_GROUP_DOWN) { presenter.moveGroup(header.id, 1) },
    MenuItem(LibraryStrings.DELETE_GROUP_MENU, destructive = true, separated = true) { presenter.startDeleteGroup(header.id) },
)

@Composable
private fun MeetingRow(
    state: LibraryUiState,
    presenter: LibraryPresenter,
    drag: LibraryDragState,
    keys: PressKeys,
    row: LibraryRow,
    naming: Boolean,
) {
    var menu by remember { mutableStateOf(false) }
    Box(
        Modifier
            .dragSource(drag, { DragPayload.Meetings(presenter.targets(row.id), row.title) }, presenter::drop)
            .secondaryClick { menu = true },
    ) {
        ListRow(
            selected = state.highlighted(row.id),
            onClick = { presenter.click(row.id, keys.toggle, keys.extend) },
            modifier = Modifier.semantics { contentDescription = LibraryStrings.description(row) },
            element = ElementId.OPEN_MEETING,
        ) {
            Column(Modifier.weight(1f)) {
                Label(row.title, style = Mac.type.body, color = ListRowDefaults.label, maxLines = 1)
                Label(LibraryStrings.detail(row), style = Mac.type.caption, color = ListRowDefaults.secondaryLabel, maxLines = 1)
            }
            when {
                row.locked -> Label(LibraryStrings.recording(state.highlighted(row.id)), style = Mac.type.caption, color = Mac.colors.red)
                row.status == MeetingStatus.PLANNED -> Label(LibraryStrings.notStarted(state.highlighted(row.id)), style = Mac.type.caption, color = ListRowDefaults.secondaryLabel)
                row.status == MeetingStatus.INTERRUPTED -> Label(LibraryStrings.INTERRUPTED, style = Mac.type.caption, color = Mac.colors.orange)
            }
        }
        ActionMenu(menu, meetingMenu(state, presenter, row, naming), onDismiss = { menu = false })
    }
}

/**
 * Builds the meeting menu: the names item needs naming, the type item state.hasTypes, the plan
 * item an interview row, and the whole move submenu presenter.grouping.
 */
private fun meetingMenu(state: LibraryUiState, presenter: LibraryPresenter, row: LibraryRow, naming: Boolean): List<MenuItem> = listOfNotNull(
    MenuItem(LibraryStrings.NOTE_MENU, element = ElementId.NEW_NOTE) { presenter.newNote(row.id) },
    MenuItem(LibraryStrings.CONTEXT_MENU, element = ElementId.SHOW_CONTEXT) { presenter.showContext(row.id) },
    MenuItem(LibraryStrings.NAMES_MENU) { presenter.suggestNames(row.id) }.takeIf { naming },
    MenuItem(LibraryStrings.RENAME_MENU, separated = true, enabled = !row.locked, element = ElementId.RENAME) { presenter.startRename(row.id) },
    MenuItem(LibraryStrings.TYPE_MENU, element = ElementId.CHOOSE_TYPE) { presenter.startType(row.id) }.takeIf { state.hasTypes },
    MenuItem(LibraryStrings.PLAN_MENU, element = ElementId.SAVE_PLAN) { presenter.startPlan(row.id) }.takeIf { row.interview },
    MenuItem(
        LibraryStrings.MOVE_MENU,
        element = ElementId.MOVE_TO_GROUP,
        submenu = listOf(MenuItem(LibraryStrings.NO_GROUP, checked = row.groupId == null) { presenter.moveToGroup(row.id, null) }) +
            state.folders.map { folder ->
                MenuItem("  ".repeat(folder.depth) + folder.name, checked = row.groupId == folder.id) { presenter.moveToGroup(row.id, folder.id) }
            } +
            MenuItem(LibraryStrings.NEW_GROUP_MENU, separated = true, element = ElementId.NEW_GROUP) { presenter.startNewGroup(presenter.targets(row.id)) },
    ).takeIf { presenter.grouping },
    if (row.status == MeetingStatus.PLANNED) {
        MenuItem(LibraryStrings.CANCEL_MEETING_CONFIRM, destructive = true, separated = true, enabled = !row.locked) { presenter.startCancel(row.id) }
    } else {
        MenuItem(LibraryStrings.DELETE_MENU, destructive = true, separated = true, enabled = !row.locked) { presenter.startDelete(row.id) }
    },
)

@Composable
private fun PageEntryRow(state: LibraryUiState, presenter: LibraryPresenter, drag: LibraryDragState, row: PageRow) {
    var menu by remember { mutableStateOf(false) }
    Box(
        Modifier
            .testTag(LibraryTags.page(row.id))
            .dragSource(drag, { DragPayload.Page(row.id, row.title) }, presenter::drop)
            .secondaryClick { menu = true },
    ) {
        ListRow(
            selected = state.pageHighlighted(row.id),
            onClick = { presenter.selectPage(row.id) },
            modifier = Modifier.semantics { contentDescription = LibraryStrings.pageDescription(row) },
            element = ElementId.OPEN_PAGE,
        ) {
            GlyphIcon(PageKinds.glyph(row.kind), PageKinds.color(row.kind), size = 14.dp)
            Spacer(Modifier.width(6.dp))
            Column(Modifier.weight(1f)) {
                Label(row.title, style = Mac.type.body, color = ListRowDefaults.label, maxLines = 1)
                Label(row.meta, style = Mac.type.caption, color = ListRowDefaults.secondaryLabel, maxLines = 1)
            }
            // The lock glyph is only an indicator; the page's menu items stay enabled when the
            // page is locked.
            if (row.locked) GlyphIcon(Glyph.LOCK, ListRowDefaults.secondaryLabel, Modifier.testTag(LibraryTags.locked(row.id)), size = 12.dp)
        }
        ActionMenu(menu, pageMenu(row, state, presenter), onDismiss = { menu = false })
    }
}

/** A page's menu: rename, move to a folder, delete. The note's own toolbar offers it too. */
fun pageMenu(row: PageRow, state: LibraryUiState, presenter: LibraryPresenter): List<MenuItem> = listOfNotNull(
    MenuItem(LibraryStrings.RENAME_MENU, element = ElementId.RENAME_PAGE) { presenter.startRenamePage(row.id) },
    MenuItem(
        LibraryStrings.MOVE_MENU,
        element = ElementId.MOVE_TO_GROUP,
        submenu = listOf(MenuItem(LibraryStrings.TOP_LEVEL, checked = row.groupId == null) { presenter.movePage(row.id, null) }) +
            state.folders.map { folder -> MenuItem(folder.name, checked = row.groupId == folder.id) { presenter.movePage(row.id, folder.id) } },
    ).takeIf { presenter.grouping },
    MenuItem(LibraryStrings.DELETE_PAGE_MENU, destructive = true, separated = true) { presenter.startDeletePage(row.id) },
)

/** The folder colour palette, in the order [LibraryStrings.color] names it. */
@Composable
private fun groupColor(index: Int) = listOf(
    Mac.colors.blue, Mac.colors.orange, Mac.colors.green, Mac.colors.purple, Mac.colors.pink, Mac.colors.teal, Mac.colors.yellow, Mac.colors.red,
).getOrElse(index) { Mac.colors.accent }

/**
 * Sets how many colour items the folder menu offers; an index past the groupColor palette falls
 * back to the accent.
 */
private const val GROUP_COLORS = 8

/**
 * Reports the position of the first pointer change in the event; LibraryPane's callback ignores it
 * and just opens the menu.
 */
private suspend fun AwaitPointerEventScope.awaitBlankSecondaryClick(onClick: (Offset) -> Unit) {
    // Never returns; it ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        // The Final pass runs after children have seen the event, so a press they consumed is
        // already marked.
        val event = awaitPointerEvent(PointerEventPass.Final)
        // Presses consumed by a child are skipped, so only presses on blank space count.
        if (event.type != PointerEventType.Press || event.changes.any { it.isConsumed }) continue
        // Ctrl + primary press is treated like a secondary click.
        val ctrlClick =
            event.buttons.isPrimaryPressed && event.keyboardModifiers.isCtrlPressed
        if (event.buttons.isSecondaryPressed || ctrlClick) {
            // Only the first change's position is reported, even when the event holds several
            // pointers.
            onClick(event.changes.first().position)
        }
    }
}

/**
 * Loops for as long as the pointer-input block lives, writing into the PressKeys shared with the
 * rows.
 */
private suspend fun AwaitPointerEventScope.awaitPressKeys(keys: PressKeys) {
    while (true) {
        // The Initial pass sets the flags before children handle the same press.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Flags change only on press; moves and releases keep the last values.
        if (event.type != PointerEventType.Press) continue
        // Both flags are overwritten on every press, so a plain press clears flags left by an
        // earlier modified one.
        keys.toggle = event.keyboardModifiers.isMetaPressed
        keys.extend = event.keyboardModifiers.isShiftPressed
    }
}
