package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.storage.FolderTree
import com.dralevo.aparte.core.storage.InterviewPlan
import com.dralevo.aparte.core.storage.InterviewPlanRepository
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingGroups
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.MeetingSearch
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.Pages
import com.dralevo.aparte.core.storage.PlanSource
import com.dralevo.aparte.core.storage.tree
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryPresenter(
    private val repository: MeetingRepository,
    internal val wallClock: WallClock,
    internal val format: TimeFormat,
    private val scope: CoroutineScope,
    private val searchDelayMs: Long = 150L,
    private val measurements: Measurements = Measurements.NONE,
    /** Meeting types the user can pick from. */
    private val types: () -> List<MeetingTypeOption> = { emptyList() },
    /** The interview plans. Null when not provided. */
    private val plans: InterviewPlanRepository? = null,
    /** Puts text on the clipboard. */
    private val copyText: (String) -> Unit = {},
    /** The naming actions. Null leaves [namingAvailable] false. */
    private val namingActions: NamingActions? = null,
    /** The user's folders. When null, folders and type defaults are not observed. */
    private val groups: MeetingGroupRepository? = null,
    /** Starts a recording. */
    private val startRecording: (Long) -> Unit = {},
    /** Standalone pages. When null, no pages are observed. */
    private val pages: PageRepository? = null,
    /** Meetings filed into Notes. */
    hidden: Flow<Set<MeetingId>> = flowOf(emptySet()),
    /** What the page editor imports into the library. Null when not provided. */
    private val imports: PageImports? = null,
    /** How long an import notice is shown. */
    internal val importNoticeMs: Long = 8_000L,
    /** Whether writes are allowed this session. */
    private val access: WriteAccess = AlwaysWritable,
) {
    /** Cached text of standalone pages. */
    private val pageTexts = PageTextCache()

    // A throwing types provider leaves hasTypes false instead of failing construction. It is read
    // only once, here.
    private val _state = MutableStateFlow(
        LibraryUiState(hasTypes = runCatching { types() }.getOrDefault(emptyList()).isNotEmpty())
    )
    private var meetings: List<Meeting> = emptyList()
    private var stored: List<Page> = emptyList()

    /** The folder entries as they were last read. */
    private var known: List<MeetingGroup> = emptyList()

    /**
     * Everything the library screen shows at once: the calls, the groups, each group's remembered
     * call and the pages.
     */
    internal class Loaded(
        val meetings: List<Meeting>,
        val groups: List<MeetingGroup>,
        val defaults: Map<String, Long?>,
        val pages: List<Page>,
    )

    /** The type defaults as they were last read. */
    private var typeDefaults: Map<String, Long?> = emptyMap()

    /** The meeting shown with a reveal. */
    private var revealed: MeetingId? = null

    val state: StateFlow<LibraryUiState> = _state.asStateFlow()

    /** Naming availability. False when [namingActions] is not wired. */
    val namingAvailable: StateFlow<Boolean> =
        namingActions?.available ?: kotlinx.coroutines.flow.MutableStateFlow(false)

    private var active: MeetingId? = null

    /** Meetings filed into Notes. */
    private var inNotes: Set<MeetingId> = emptySet()

    private var search: Job? = null

    private var requests = 0L

    init {
        // Notes membership is collected on its own, so a change to it republishes without waiting
        // for the meeting flows.
        scope.launch {
            hidden.collect { ids ->
                inNotes = ids
                // Until the library has loaded, only the set is kept; nothing is re-applied yet.
                if (_state.value.loaded) publish()
            }
        }
        val folders = groups
        // Without a page repository, a single empty list stands in so that combine still emits.
        val standalone = pages?.observe() ?: flowOf(emptyList())
        if (folders == null) {
            scope.launch {
                combine(repository.observeMeetings(), standalone) { m, s -> m to s }
                    .collect { (resolved, loose) ->
                        meetings = resolved
                        stored = loose
                        publish()
                    }
            }
        } else {
            // combine publishes nothing until meetings, groups, type defaults and pages have each
            // emitted at least once. After that, any one of them changing republishes with the
            // latest of all four.
            scope.launch {
                combine(repository.observeMeetings(), folders.observeGroups(), folders.observeTypeDefaults(), standalone, ::loadedState)
                    .collect { loaded ->
                        meetings = loaded.meetings
                        known = loaded.groups
                        typeDefaults = loaded.defaults
                        stored = loaded.pages
                        publish()
                    }
            }
        }
    }

    /**
     * Rebuilds what the library shows from what was last read: a section per folder, in tree
     * order, then the dated sections of unfiled meetings and pages. Meetings filed into Notes
     * are left out.
     */
    private fun publish() {
        val tree = known.tree()
        val shown = meetings.filter { it.id !in inNotes }
        val pageRows = stored.map(::pageRow)
        val order = mutableListOf<Long>().also { walk(tree, it, null) }
        val folders = order.mapNotNull { id -> known.firstOrNull { it.id == id } }
        val grouped = folders.map { group -> folderSection(tree, group, shown, pageRows) }
        val loose = dated(shown, known.map { it.id }.toSet(), pageRows)
        reveal(shown)
        _state.update {
            it.copy(
                sections = grouped + loose,
                nodes = nodes(tree, grouped, loose),
                groups = known,
                folders = folders.map { group -> FolderChoice(group.id, group.name, tree.depth(group.id) - 1, tree.parentOf(group.id)) },
                loaded = true,
            )
        }
    }

    /** One folder's section: its meetings newest first, its pages, and its header's rollup. */
    private fun folderSection(tree: FolderTree, group: MeetingGroup, shown: List<Meeting>, pageRows: List<PageRow>): LibrarySection {
        val own = shown.filter { it.groupId == group.id }.sortedWith(ByStartedAtDescending)
        val subtree = tree.subtree(group.id).toSet()
        val siblings = tree.childrenOf(tree.parentOf(group.id))
        val names = typeOptions().associate { it.id to it.name }
        val header = GroupHeader(
            id = group.id,
            name = group.name,
            colorIndex = group.colorIndex,
            collapsed = group.collapsed,
            count = own.size,
            types = own.mapNotNull { names[it.typeId] }.distinct(),
            parentId = tree.parentOf(group.id),
            depth = tree.depth(group.id) - 1,
            total = shown.count { it.groupId in subtree } + pageRows.count { it.groupId in subtree },
            index = siblings.indexOf(group.id),
            siblings = siblings.size,
            folders = tree.childrenOf(group.id).size,
            privateNumbers = group.privateNumbers,
            inheritedPrivateNumbers = tree.ancestors(group.id).any { id -> known.any { it.id == id && it.privateNumbers } },
        )
        return LibrarySection(group.name, own.map(::row), header, pageRows.filter { it.groupId == group.id })
    }

    /** Lands a finished drag: meetings and pages are filed into the folder, a folder moves. */
    fun drop(payload: DragPayload, target: DropTarget) {
        val groupId = (target as? DropTarget.Group)?.id
        when (payload) {
            is DragPayload.Meetings -> moveMeetings(payload.ids, groupId)
            is DragPayload.Page -> movePage(payload.id, groupId)
            // External files are handed to the importer by the drop handler itself.
            is DragPayload.Files -> Unit
            is DragPayload.Group -> dropFolder(payload.id, target)
        }
    }

    /** Asks for suggested names for the meeting. Does nothing when AI actions are not allowed. */
    fun suggestNames(id: MeetingId) {
        // The write-access check comes first, so nothing is requested when AI actions are not
        // allowed.
        if (!access.allows(WriteAction.AI)) return
        namingActions?.suggest(id)
    }

    // A null segment opens the meeting without landing on a moment.
    fun select(id: MeetingId) = open(id, segmentId = null)

    /** Opens the meeting a search **moment** belongs to and lands it there. */
    fun openResult(result: SearchResult) = open(result.meetingId, result.segmentId)

    /**
     * Opens a meeting at a specific moment whose segment is already known.
     */
    fun openMoment(id: MeetingId, segmentId: Long) = open(id, segmentId)

    /** Dismisses the open meeting or page. */
    fun close() =
        _state.update { it.copy(selected = null, opened = null, page = null) }

    /** Moves the keyboard selection [step] rows through what is displayed -- the search results
     * while searching, else the folder tree. */
    fun move(step: Int) {
        val state = _state.value
        val results = state.results
        // The folder tree is walked only when no search is running and the tree has rows.
        // Otherwise the plain visible list is used.
        if (results == null && state.nodes.isNotEmpty()) {
            // Headings cannot take focus, so they are skipped as stops.
            val stops = state.nodes.filterNot { it is LibraryNode.Heading }
            if (stops.isEmpty()) return
            val at = stops.indexOfFirst { node -> focused(state, node) }
            // With nothing focused, the first stop is taken whatever the step. Otherwise the move
            // is clamped without wrapping: five stops, at 3, step 4 gives index 4.
            focus(stops[if (at < 0) 0 else (at + step).coerceIn(0, stops.lastIndex)])
            return
        }
        // Several results can share a meeting, so duplicates are dropped and selection moves once
        // per meeting.
        val ids = results?.map { it.meetingId }?.distinct() ?: state.visible
        if (ids.isEmpty()) return
        // This is -1 when nothing is selected or the selection is not in the list, which lands on
        // the first entry.
        val index = ids.indexOf(state.selected)
        select(ids[if (index < 0) 0 else (index + step).coerceIn(0, ids.lastIndex)])
    }

    /** Left arrow: collapse the focused folder, else move to its parent. False while search
     * results are shown or when there is nowhere to move. */
    fun left(): Boolean {
        val state = _state.value
        if (state.results != null) return false
        val focused = state.folder
        if (focused != null) {
            val folder = state.header(focused) ?: return false
            if (!folder.collapsed) {
                toggleGroup(focused)
            } else {
                val parent = folder.parentId ?: return false
                focusFolder(parent)
            }
            return true
        }
        // An item or page filed in a folder moves focus to that folder. Top-level rows have no
        // parent, so this returns false.
        val parent = state.row(state.selected)?.groupId ?: state.pageRow(state.page)?.groupId ?: return false
        focusFolder(parent)
        return true
    }

    /** Right arrow: expand a collapsed folder, else move to its first child. */
    fun right(): Boolean {
        val state = _state.value
        if (state.results != null) return false
        val focused = state.folder
        if (focused != null) {
            val folder = state.header(focused) ?: return false
            if (folder.collapsed) {
                toggleGroup(focused)
                return true
            }
            // The first child is the next row, at a deeper depth under this folder.
            val after = state.nodes.indexOfFirst { it is LibraryNode.Folder && it.header.id == focused }
            val next = state.nodes.getOrNull(after + 1)
            val child = when (next) {
                is LibraryNode.Folder -> next.header.depth > folder.depth
                is LibraryNode.Item -> next.depth > folder.depth
                else -> false
            }
            // child is already false for a null next. The null check lets next be passed as
            // non-null.
            if (!child || next == null) return false
            focus(next)
            return true
        }
        return false
    }

    /** Toggles the focused group unless results are showing; returns whether it did. */
    fun activate(): Boolean {
        val folder = _state.value.folder ?: return false
        // While results are showing, this returns false even if a group is focused.
        if (_state.value.results != null) return false
        toggleGroup(folder)
        return true
    }

    /** Focuses the group [id] if it is known. */
    fun focusFolder(id: Long) {
        if (known.none { it.id == id }) return
        _state.update { it.copy(folder = id) }
    }

    /** Decides which row, if any, the shared cursor is on. */
    private fun focused(state: LibraryUiState, node: LibraryNode) =
        when (node) {
            is LibraryNode.Folder -> state.folder == node.header.id
            is LibraryNode.Item -> state.folder == null && when (val entry = node.entry) {
                is LibraryEntry.MeetingEntry -> entry.row.id == state.selected
                is LibraryEntry.PageEntry -> entry.row.id == state.page
            }
            is LibraryNode.Heading -> false
        }

    /** Moves the cursor to [node]. */
    private fun focus(node: LibraryNode) {
        when (node) {
            is LibraryNode.Folder -> focusFolder(node.header.id)
            is LibraryNode.Item -> when (val entry = node.entry) {
                is LibraryEntry.MeetingEntry -> select(entry.row.id)
                is LibraryEntry.PageEntry -> selectPage(entry.row.id)
            }
            is LibraryNode.Heading -> {}
        }
    }

    /**
     * Marks [id] as the active meeting (null clears it). Only a change to a new active
     * meeting selects it, and only when [reveal] is set.
     */
    fun setActive(id: MeetingId?, reveal: Boolean = true) {
        // This is computed before active is overwritten, so passing the current id again, or null,
        // never selects.
        val started = id != null && id != active
        active = id
        publish()
        if (started && reveal) select(id)
    }

    /** Updates whether a recording is in progress. */
    fun setRecording(busy: Boolean) {
        _state.update { it.copy(recording = busy) }
    }

    // region Multi-select and bulk actions
    /**
     * Resolves one grid click according to its modifiers: plain, toggle, or range selection.
     */
    fun click(id: MeetingId, toggle: Boolean = false, extend: Boolean = false) {
        val state = _state.value
        val anchor = state.selected
        // Any click leaves the groups view.
        if (state.folder != null) _state.update { it.copy(folder = null) }
        // Shift clicks replace the marks with the inclusive range from the anchor to the clicked row.
        if (extend && anchor != null) {
            val order = state.visible
            val i = order.indexOf(anchor)
            val j = order.indexOf(id)
            // If the anchor or the clicked row is not visible, there is no range to take, so this
            // falls back to a plain selection.
            if (i < 0 || j < 0) {
                select(id); return
            }
            // The range is inclusive in visible order, e.g. visible [a,b,c,d] with anchor b and
            // click d marks {b,c,d}. Clicking the anchor itself gives a one-row range, which
            // leaves no marks.
            val range = order.subList(min(i, j), max(i, j) + 1).toSet()
            _state.update { it.copy(marked = if (range.size > 1) range else emptySet()) }
        } else if (toggle && anchor != null) {
            // cmd-click promotes a plain selection into the first membership of a new mark set.
            var current = state.marked.ifEmpty { setOf(anchor) }
            if (id in current) {
                current = current - id
                // Removing the only marked row is a no-op, not a mark-set exit.
                if (current.isEmpty()) return
                if (id == anchor) {
                    // Unmarking the anchor opens the last visible row that is still marked.
                    val o = state.visible.lastOrNull { it in current }
                    // If no remaining mark is visible, this opens the last mark in set order
                    // instead.
                    open(o ?: current.last(), null)
                }
                // A single remaining mark collapses to no marks, so only sets of two or more rows
                // ever count as marked.
                _state.update {
                    it.copy(marked = if (current.size > 1) current else emptySet())
                }
            } else {
                // The first toggle from a plain selection yields two marks, the anchor and the
                // clicked row.
                current = current + id
                _state.update { it.copy(marked = current) }
            }
        } else {
            select(id)
        }
    }

    /**
     * The meetings a bulk action acts on, in visible order: the marked ones when the clicked row
     * is part of the selection, the clicked row alone otherwise.
     *
     * Marks that are not visible follow the visible ones.
     */
    fun targets(id: MeetingId): List<MeetingId> {
        val state = _state.value
        if (id !in state.marked) return listOf(id)
        val order = state.visible
        // Marks outside the visible list are still acted on, just after the visible ones.
        return order.filter { it in state.marked } +
            state.marked.filter { it !in order }
    }

    /** Moves [id], or the marked meetings when it is among them, into [groupId]. */
    fun moveToGroup(id: MeetingId, groupId: Long?) = moveMeetings(targets(id), groupId);

    /**
     * Files [ids] under [groupId] and clears the marks; an unknown group is ignored.
     */
    fun moveMeetings(ids: List<MeetingId>, groupId: Long?) {
        if (!access.allows()) return
        val store = groups ?: return
        if (ids.isEmpty()) return
        // The group is checked before the marks are cleared, so a rejected move keeps the marks. A
        // null group id always passes this check.
        if (groupId != null && known.none { it.id == groupId }) return
        // The marks clear at once, before the move runs.
        _state.update { it.copy(marked = emptySet()) }
        scope.launch { store.move(ids, groupId) }
    }
    // endregion

    // region Pages workspace
    /**
     * Starts a recording in the known group [groupId], unless one is already running.
     */
    fun newRecording(groupId: Long) {
        if (!access.allows(WriteAction.RECORD)) return
        if (_state.value.recording) return
        if (known.none { it.id == groupId }) return
        startRecording(groupId)
    }

    /** Whether a group store is available. */
    val grouping: Boolean get() = groups != null

    /** Whether a page store is available. */
    val writing: Boolean get() = pages != null

    /**
     * Selects the known page [id], clearing the marks and leaving the groups view.
     */
    fun selectPage(id: Long) {
        if (stored.none { it.id == id }) return
        _state.update {
            it.copy(selected = null, results = null, marked = emptySet(), page = id, folder = null)
        }
    }

    /** Whether import is possible: it needs a page store (to file into) and an importer. */
    val importing: Boolean get() = pages != null && imports != null

    /**
     * Whether any of [paths] can be imported.
     */
    fun imports(paths: List<String>): Boolean = imports?.let { i -> paths.any(i::accepts) } ?: false

    /** Hands a drop or picker selection to the importer, into [groupId]'s folder when given one. */
    fun importFiles(paths: List<String>, groupId: Long?): Boolean {
        if (!access.allows(WriteAction.IMPORT)) return false
        val imports = imports ?: return false
        if (pages == null) return false
        // The return inside ifEmpty leaves importFiles itself, so a drop with no acceptable path
        // returns false and launches nothing.
        val files = paths.filter(imports::accepts).ifEmpty { return false }
        // An unknown folder id rejects the import.
        val into =
            groupId?.let { id -> known.find { it.id == id } ?: return false }
        scope.launch { importFiles(imports, files, into) }
        // True only means the files were handed off. The imports are still running in the launched
        // coroutine.
        return true
    }

    private suspend fun importFiles(importer: PageImports, chosen: List<String>, group: MeetingGroup?) {
        val done = importer.import_(chosen, group?.id)
        // With nothing imported, state and expansion stay untouched.
        val first = done.firstOrNull() ?: return
        expand(group?.id)
        val ids = done.map { it.page.id }
        // File counts add across all results; for example, 2 and 3 files give 5.
        val notice = ImportNotice(ids, first.source, group?.name, done.sumOf { it.files })
        // The first imported page opens.
        _state.update {
            it.copy(sheet = null, marked = emptySet(), selected = null, page = first.page.id, imported = notice)
        }
        delay(importNoticeMs)
        // Only clear our own notice; another one may have taken its place meanwhile.
        _state.update { if (it.imported === notice) it.copy(imported = null) else it }
    }
    // endregion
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
        scope.launch { for (id in notice.pages) store.delete(id) }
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
            it.copy(sheet = LibrarySheet.NewPage(groupId = group?.id, group = group?.name))
        }
    }

    /** Retargets the open page sheet. Null is the top level; an id is an existing folder. */
    fun setNewPageGroup(groupId: Long?) {
        val sheet = _state.value.sheet as? LibrarySheet.NewPage ?: return
        // An unknown folder id leaves the sheet's current target unchanged.
        val group = groupId?.let { requested -> known.firstOrNull { it.id == requested } ?: return }
        _state.update { it.copy(sheet = sheet.copy(groupId = group?.id, group = group?.name)) }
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
        scope.launch { confirmNewPage(store, resolved, kind, sheet, now) }
    }

    /**
     * Creates a page whose body comes from the kind's template, then opens it with
     * a fresh request id and no marks.
     */
    private suspend fun confirmNewPage(store: PageRepository, name: String, kind: PageKind, sheet: LibrarySheet.NewPage, now: Long) {
        val groupId = sheet.groupId
        val body = PageTemplates.text(kind = kind, title = name, now = now, timeZone = format.timeZone)
        val created = store.create(title = name, kind = kind, groupId = groupId, text = body, now = now) ?: return
        // If creation returned null, the sheet and marks are left as they are. Each open bumps the
        // request counter, so reopening the same page id still gives a new request value.
        _state.update {
            it.copy(
                sheet = null,
                marked = emptySet(),
                selected = null,
                page = created.id,
                opening = ++requests,
            )
        }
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
        val title = Pages.title(text) ?: return
        _state.update { it.copy(sheet = null) }
        scope.launch { store.rename(sheet.id, title, wallClock.epochMillis()) }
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
        scope.launch { store.move(id, groupId) }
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
        scope.launch { store.delete(sheet.id) }
    }

    // ── Folders ──────────────────────────────────────────────────────────────

    /** Opens the create-group sheet, carrying the meetings in [moving]. */
    fun startNewGroup(moving: List<MeetingId> = emptyList()) {
        if (!access.allows(WriteAction.CREATE)) return
        if (groups == null) return
        // A null editingId and an empty name mean a new group, not a rename.
        _state.update { it.copy(sheet = LibrarySheet.GroupName(id = null, "", moving = moving)) }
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
                        id = null,
                        "",
                        parentId = parent?.id,
                        parent = parent?.name,
                    ),
            )
        }
    }

    /** Whether the folder tree allows a new folder under [parentId]. */
    fun canCreateIn(parentId: Long?): Boolean = known.tree().canCreateIn(parentId)

    /** Whether the folder can move under [parentId]; staying where it is always counts. */
    fun canMoveFolder(
        id: Long,
        parentId: Long?,
    ): Boolean =
        known.firstOrNull { it.id == id }?.parentId == parentId ||
            known.tree().canMove(id, parentId)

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
        if (!known.tree().canMove(id, parentId)) return
        scope.launch {
            // A refused move leaves expanded folders as they were.
            if (store.moveFolder(id, parentId)) expand(parentId)
        }
    }
    /** Uncollapse every folder on the path to [id], one after another. */
    private suspend fun expand(id: Long?) {
        val store = groups ?: return
        id ?: return
        val tree = known.tree()
        tree.path(id).forEach { folder ->
            if (known.firstOrNull { it.id == folder }?.collapsed == true) {
                store.setCollapsed(folder, false)
            }
        }
    }

    // ── Groups ───────────────────────────────────────────────────
    /** Open the rename sheet for a group. */
    fun startRenameGroup(id: Long) {
        if (!access.allows()) return
        val group = known.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(sheet = LibrarySheet.GroupName(id, group.name)) }
    }

    /** Save the name from the rename sheet. A name that cleans to nothing is
     * ignored. */
    fun confirmGroupName(text: String) {
        if (!access.allows(WriteAction.EDIT)) return
        val sheet = _state.value.sheet as? LibrarySheet.GroupName ?: return
        val store = groups ?: return
        val name = MeetingGroups.clean(text) ?: return
        _state.update { it.copy(sheet = null) }
        scope.launch { confirmGroupName(sheet, store, name) }
    }

    /**
     * Confirming a folder name either renames an existing folder or creates one, and
     * can carry a selection in with it.
     *
     * A created folder's parent is expanded. Moving a selection into the new folder
     * clears the selection first.
     */
    private suspend fun confirmGroupName(sheet: LibrarySheet.GroupName, store: MeetingGroupRepository, name: String) {
        val id = sheet.id
        // A non-null id only renames; nothing is created, expanded or moved.
        if (id != null) {
            store.rename(id, name)
            return
        }
        val now = wallClock.epochMillis()
        val parentId = sheet.parentId
        // On a null result nothing is expanded and the selection stays.
        val created = store.create(name = name, now = now, parentId = parentId) ?: return
        expand(parentId)
        if (sheet.moving.isNotEmpty()) {
            _state.update { it.copy(marked = emptySet()) }
            store.move(meetings = sheet.moving, groupId = created)
        }
    }

    /** Open the delete sheet for a group. */
    fun startDeleteGroup(id: Long) {
        if (!access.allows()) return
        val group = known.firstOrNull { it.id == id } ?: return
        val store = groups ?: return
        scope.launch { startDeleteGroup(store, id, group) }
    }

    /** Opens the delete-group confirm with the group's [MeetingGroupRepository.contents]
     *  and whether the active recording sits inside the subtree. */
    private suspend fun startDeleteGroup(store: MeetingGroupRepository, id: Long, group: MeetingGroup) {
        val contents = store.contents(id)
        // The subtree under id, built from known, as a set for membership checks.
        val inside = known.tree().subtree(id).toSet()
        val current = active
        // False with no active meeting; an active id missing from meetings gives null, not in the set.
        val recording = current != null &&
            meetings.firstOrNull { it.id == current }?.groupId in inside
        _state.update {
            it.copy(sheet = LibrarySheet.DeleteGroup(id, group.name, contents, recording))
        }
    }

    fun confirmDeleteGroup() {
        if (!access.allows()) return
        val sheet = _state.value.sheet as? LibrarySheet.DeleteGroup ?: return
        // A group that reported recording is never deleted from this sheet.
        if (sheet.recording) return
        val store = groups ?: return
        _state.update {
            it.copy(
                sheet = null,
                folder = if (it.folder == null || known.tree().subtree(sheet.id).contains(it.folder)) null else it.folder,
            )
        }
        // Deletes the folder and its subtree; the active meeting, when there is one, is kept.
        scope.launch { store.deleteTree(sheet.id, setOfNotNull(active)) }
    }

    /** Change a group's colour. */
    fun setGroupColor(id: Long, colorIndex: Int?) {
        if (!access.allows()) return
        val store = groups ?: return
        // A null colorIndex is forwarded as is; no range check happens here.
        scope.launch { store.setColor(id, colorIndex) }
    }

    /** Toggle a group's private numbering. */
    fun togglePrivateNumbers(id: Long) {
        if (!access.allows()) return
        val store = groups ?: return
        val group = known.firstOrNull { it.id == id } ?: return
        // The new value comes from the known group, not a fresh store read.
        scope.launch { store.setPrivateNumbers(id, !group.privateNumbers) }
    }

    /** Toggle a group's collapsed state and persist. */
    fun toggleGroup(id: Long) {
        val store = groups ?: return
        val group = known.firstOrNull { it.id == id } ?: return
        scope.launch { store.setCollapsed(id, !group.collapsed) }
    }

    /** Move a group [step] places among its siblings, clamped to the ends. */
    fun moveGroup(id: Long, step: Int) {
        if (!access.allows()) return
        val order = siblingsOf(id)
        val from = order.indexOf(id).takeIf { it >= 0 } ?: return
        // The move is clamped to the ends, so from 1 with step -5 it lands at 0. A step that
        // leaves it in place writes nothing.
        val target = (from + step).coerceIn(0, order.lastIndex)
        if (target == from) return
        // The insert index is used on a list already one shorter. Moving B by 2 in [A, B, C, D]
        // removes it to leave [A, C, D], then adds it at 3, giving [A, C, D, B].
        reorder(order.toMutableList().also { it.add(target, it.removeAt(from)) })
    }

    /** May `dragged` land on `target`? Anything but a folder may land on a group
     * or on Ungrouped; a folder never lands on itself and only where
     * [canMoveFolder] allows its new parent. */
    fun canDrop(dragged: DragPayload, target: DropTarget): Boolean = when (dragged) {
        is DragPayload.Group -> {
            val tree = known.tree()
            when (target) {
                is DropTarget.Group -> target.id != dragged.id && canMoveFolder(dragged.id, target.id)
                is DropTarget.Before -> target.id != dragged.id && tree.ids.contains(target.id) &&
                    canMoveFolder(dragged.id, tree.parentOf(target.id))
                is DropTarget.After -> target.id != dragged.id && tree.ids.contains(target.id) &&
                    canMoveFolder(dragged.id, tree.parentOf(target.id))
                DropTarget.Ungrouped -> canMoveFolder(dragged.id, null)
            }
        }
        else -> target is DropTarget.Group || target is DropTarget.Ungrouped
    }

    /** Land a folder on a hit-zone. `Group` nests it at the end, `Before`/`After`
     * insert it in a parent's order, and `Ungrouped` makes it a root folder. */
    fun dropFolder(id: Long, target: DropTarget) {
        if (!access.allows()) return
        val store = groups ?: return
        // The drop is checked again here because a caller may skip canDrop.
        if (!canDrop(DragPayload.Group(id, ""), target)) return
        val tree = known.tree()
        val parentId: Long? = when (target) {
            is DropTarget.Group -> target.id
            is DropTarget.Before -> tree.parentOf(target.id)
            is DropTarget.After -> tree.parentOf(target.id)
            DropTarget.Ungrouped -> null
        }
        val anchor = (target as? DropTarget.Before)?.id ?: (target as? DropTarget.After)?.id
        // Dropping the folder out first stops it from being counted twice when it moves within its
        // own parent.
        val siblings = tree.childrenOf(parentId).filter { it != id }
        val newOrder = if (anchor == null) siblings + id else {
            // The index is taken in a list that no longer holds the dragged folder, and After adds
            // one. With siblings [A, B, C], dropping After B gives 2 and the order [A, B, id, C].
            val at = siblings.indexOf(anchor) + if (target is DropTarget.After) 1 else 0
            siblings.toMutableList().also { it.add(at.coerceIn(0, it.size), id) }
        }
        scope.launch {
            // An unchanged parent skips moveFolder, so a pure reorder never depends on its result.
            // A refused move also skips the reorder and expansion.
            val reparented = tree.parentOf(id) == parentId || store.moveFolder(id, parentId)
            if (!reparented) return@launch
            store.reorder(newOrder)
            expand(parentId)
        }
    }

    /** Uncollapse a folder if it is known and collapsed. */
    fun openFolder(id: Long) {
        val store = groups ?: return
        if (known.firstOrNull { it.id == id }?.collapsed != true) return
        scope.launch { store.setCollapsed(id, false) }
    }

    /** Saves [groupId] as the default group for [typeId] when unset or different; tapping the current default clears it. Unknown groups are ignored. */
    fun toggleTypeDefault(groupId: Long, typeId: String) {
        if (!access.allows()) return
        val store = groups ?: return
        if (known.none { it.id == groupId }) return
        // Choosing the group that is already the default clears the default instead of saving it
        // again.
        val next =
            if (typeDefaults[typeId] == groupId) null else groupId
        scope.launch { store.setTypeDefault(typeId, next) }
    }

    /** The meeting-type options, or empty when reading them fails. */
    fun typeOptions(): List<MeetingTypeOption> = runCatching(types).getOrDefault(emptyList())

    /** The ids sharing [id]'s parent folder; empty when [id] is not a known group. */
    private fun siblingsOf(id: Long): List<Long> {
        val tree: FolderTree = known.tree()
        return if (id !in tree.ids) emptyList() else tree.childrenOf(tree.parentOf(id))
    }

    /** Persists the group [order] when a group store is wired. */
    private fun reorder(order: List<Long>) {
        val store = groups ?: return
        scope.launch { store.reorder(order) }
    }

    /** Updates the query text now and runs one search after the [searchDelayMs] pause; a blank query clears the results. */
    fun query(text: String) {
        // Cancelling first keeps a slower earlier search from overwriting the results of this newer
        // query.
        search?.cancel()
        _state.update { it.copy(query = text) }
        if (text.isBlank()) {
            // Null results mean no search is active, which is not the same as a search that found
            // nothing.
            _state.update { it.copy(results = null, pageResults = null) }
            return
        }
        search =
            scope.launch {
            // The pause is where a newer query cancels this job, so typing quickly runs only the last
            // query.
            delay(searchDelayMs)
            // Timing starts after the pause, so the measured search time leaves out the debounce delay.
            val started = measurements.now()
            val titleMatches =
                meetings
                    .filter { TextFold.matches(title(it), text) }
                    .map { SearchResult(it.id, null, title(it), time(it), null) }
            // Passage hits whose meeting is not in the loaded list are dropped.
            val byId = meetings.associateBy { it.id }
            val passageMatches =
                (repository as MeetingSearch).searchSegments(text).mapNotNull { hit ->
                    byId[hit.meetingId]?.let {
                        SearchResult(it.id, hit.segmentId, title(it), time(it), hit.snippet)
                    }
                }
            val pageMatches = searchPages(text)
            // Title matches are listed before passage matches, and one meeting can appear in both.
            _state.update { it.copy(results = titleMatches + passageMatches, pageResults = pageMatches) }
            measurements.since(
                MeasureStage.SEARCH,
                started,
                "results" to titleMatches.size + passageMatches.size + pageMatches.size,
            )
        }
    }

    // --- Rename ----------------------------------------------------------------------------------

    /** Opens the rename sheet pre-filled with the current title. */
    fun startRename(id: MeetingId) {
        if (!access.allows()) return
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        // A locked row's rename is blocked: no sheet opens.
        if (locked(id)) return
        _state.update { it.copy(sheet = LibrarySheet.Rename(id, title(meeting))) }
    }

    /** Confirms the open rename sheet, renaming its target to [text] and closing the sheet. */
    fun confirmRename(text: String) {
        if (!access.allows()) return
        val sheet = _state.value.sheet as? LibrarySheet.Rename ?: return
        // The sheet closes before the rename is saved, so it is gone even if the save never finishes.
        _state.update { it.copy(sheet = null) }
        rename(sheet.id, text)
    }

    /** Persists a rename of [id] to the title chosen from [text], with the meeting's dated default title as the fallback. */
    fun rename(id: MeetingId, text: String) {
        if (!access.allows()) return
        // A meeting that is not loaded gets an empty fallback title.
        val fallback = meetings.firstOrNull { it.id == id }?.let { LibraryStrings.defaultTitle(it.startedAtEpochMs, format) } ?: ""
        val title = MeetingTime.chosen(text, fallback)
        scope.launch { repository.renameMeeting(id, title) }
    }

    // --- Side-panel launches -----------------------------------------------------------------

    /** Opens the note panel for [id]. */
    fun newNote(id: MeetingId) { openPanel(id, PanelRequestKind.NOTE) }

    /** Opens the context panel for [id]. */
    fun showContext(id: MeetingId) { openPanel(id, PanelRequestKind.CONTEXT) }

    /**
     * Clears the panel only when the acknowledged request is still the current one, so a late
     * acknowledgement of an older request cannot hide a newer panel.
     */
    fun panelShown(request: Long) =
        _state.update { current ->
            if (current.panel?.request == request) current.copy(panel = null) else current
        }

    // Selects the meeting if it is not already selected, then asks the UI to show the panel.
    private fun openPanel(id: MeetingId, kind: PanelRequestKind) {
        if (meetings.none { it.id == id }) return
        if (_state.value.selected != id) open(id, null)
        _state.update {
            // Each panel request gets a new, higher number, so two requests for the same meeting
            // and kind still differ.
            requests += 1
            it.copy(panel = PanelRequest(id, kind, requests))
        }
    }

    fun startType(id: MeetingId) {
        if (!access.allows()) return
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        // A failure to load the types counts as no options, and with no options no sheet opens.
        val options = runCatching { types() }.getOrDefault(emptyList())
        if (options.isEmpty()) return
        // Keeps the meeting's own type if it is still offered, otherwise preselects the first
        // option.
        val current = meeting.typeId?.takeIf { typeId -> options.any { it.id == typeId } } ?: options.first().id
        _state.update { state ->
            state.copy(
                sheet =
                    LibrarySheet.Type(
                        id = id,
                        title = title(meeting),
                        selected = current,
                        options = options,
                    ),
            )
        }
    }

    fun confirmType(typeId: String) {
        if (!access.allows()) return
        val sheet = _state.value.sheet as? LibrarySheet.Type ?: return
        // Only ids from the options shown in the sheet are accepted.
        if (sheet.options.none { it.id == typeId }) return
        _state.update { it.copy(sheet = null) }
        scope.launch { repository.setType(sheet.id, typeId) }
    }

    fun startPlan(id: MeetingId) {
        if (!access.allows()) return
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        // Without a plan repository, plans cannot be started for any meeting.
        val repo = plans ?: return
        if (!interview(meeting)) return
        scope.launch { startPlan(repo, id, meeting) }
    }

    /**
     * Opens the plan editor for the recording [id].
     *
     * Loads the recording's saved [InterviewPlan] and the [InterviewPlanRepository.others] pool,
     * then shows the sheet. A recording with no plan yet starts from an empty [InterviewPlan].
     */
    private suspend fun startPlan(repository: InterviewPlanRepository, id: MeetingId, meeting: Meeting) {
        val plan = repository.plan(id) ?: InterviewPlan()
        // Both loads finish before the state update, so the sheet opens already filled.
        val others = repository.others(id)
        _state.update { it.copy(sheet = LibrarySheet.Plan(id, title(meeting), plan, others)) }
    }

    fun confirmPlan(plan: InterviewPlan) {
        if (!access.allows()) return
        val sheet = _state.value.sheet as? LibrarySheet.Plan ?: return
        val repo = plans ?: return
        _state.update { it.copy(sheet = null) }
        // The plan is stored under the sheet's meeting, with the current wall-clock time as its stamp.
        scope.launch { repo.save(sheet.id, plan, wallClock.epochMillis()) }
    }

    /**
     * For example, a source without a title shows the default title for its start time, then " ·
     * ", then the day and month.
     */
    fun sourceTitle(source: PlanSource): String =
        "${source.title ?: LibraryStrings.defaultTitle(source.startedAtEpochMs, format)} · " +
            format.dayMonth(source.startedAtEpochMs)

    fun copyNotice() = copyText(LibraryStrings.CANDIDATE_NOTICE)

    fun startDelete(id: MeetingId) {
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        if (locked(id)) return
        _state.update { it.copy(sheet = LibrarySheet.Delete(id, title(meeting))) }
    }

    fun startCancel(id: MeetingId) {
        val meeting = meetings.firstOrNull { it.id == id } ?: return
        // Only planned meetings can be cancelled. Cancelling reuses the delete sheet, flagged as
        // cancelling.
        if (locked(id) || meeting.status != MeetingStatus.PLANNED) return
        _state.update { it.copy(sheet = LibrarySheet.Delete(id, title(meeting), cancel = true)) }
    }

    fun confirmDelete() {
        val sheet = _state.value.sheet as? LibrarySheet.Delete ?: return
        _state.update { it.copy(sheet = null) }
        scope.launch { repository.deleteMeeting(sheet.id) }
    }

    fun cancel() = _state.update { it.copy(sheet = null) }

    private fun open(id: MeetingId, segmentId: Long?) {
        _state.update {
            // update may run this lambda more than once under contention, so the counter can skip
            // values, but each resulting request stays distinct.
            requests += 1
            it.copy(
                selected = id,
                opened = OpenedMeeting(id, segmentId, requests),
                marked = emptySet(),
                page = null,
            )
        }
    }

    private suspend fun searchPages(text: String): List<PageResult> {
        // With no repository, page search always returns an empty list.
        val store = pages ?: return emptyList<PageResult>()
        // Cached texts for pages no longer stored are dropped before searching.
        pageTexts.retain(stored.map { it.id }.toSet())
        val matches = mutableListOf<PageResult>()
        for (page in stored) {
            // A cache miss reads the body from the store and keeps it under this updatedAt.
            val body = pageTexts.text(page.id, page.updatedAt) ?: run {
                val readText = store.text(page.id).orEmpty()
                pageTexts.keep(page.id, page.updatedAt, readText)
                readText
            }
            val snippet = PageSearch.snippet(body, text)
            // A title-only match is still listed, with a null snippet.
            if (snippet != null || TextFold.matches(page.title, text)) {
                matches += PageResult(page.id, page.title, pageMeta(page), snippet)
            }
        }
        return matches
    }

    private fun pageRow(page: Page): PageRow = PageRow(
        id = page.id,
        title = page.title,
        kind = page.kind,
        meta = pageMeta(page),
        groupId = page.groupId?.takeIf { id -> known.any { it.id == id } },
        createdAt = page.createdAt,
        locked = page.locked,
    )

    private fun pageMeta(page: Page): String {
        val today = MeetingTime.local(wallClock.epochMillis(), format.timeZone).date
        val day = MeetingTime.local(page.updatedAt, format.timeZone).date
        // The section label only decides today or yesterday; older days show day and month.
        return when (MeetingSections.label(day, today)) {
            LibraryStrings.TODAY -> LibraryStrings.TODAY_LOWER
            LibraryStrings.YESTERDAY -> LibraryStrings.YESTERDAY_LOWER
            else -> format.dayMonth(page.updatedAt)
        }
    }

    private fun dated(
        recorded: List<Meeting>,
        ids: Set<Long>,
        rows: List<PageRow>,
    ): List<LibrarySection> {
        val now = wallClock.epochMillis()
        val today = MeetingTime.local(now, format.timeZone).date
        val meetings = MeetingSections.group(
            recorded.filter { it.groupId !in ids },
            now,
            format.timeZone,
        )
        val notesBySection = rows.filter { it.groupId == null }.groupBy { row ->
            MeetingSections.label(MeetingTime.local(row.createdAt, format.timeZone).date, today)
        }
        val meetingSections = meetings.map { section ->
            LibrarySection(
                title = section.title,
                rows = section.meetings.map { row(it) },
                pages = notesBySection[section.title].orEmpty(),
            )
        }
        // Note labels with no meeting section get their own section holding only notes.
        val notesOnly = notesBySection
            .filterKeys { label -> meetings.none { it.title == label } }
            .map { (label, sectionRows) -> LibrarySection(title = label, rows = emptyList(), pages = sectionRows) }
        return (meetingSections + notesOnly).sortedWith(DatedComparator())
    }
    /** Once per active meeting: expands its folder path when any folder on it is collapsed. */
    private fun reveal(list: List<Meeting>) {
        val id = active ?: return
        // Only a change of active meeting, or its first appearance in a list, can reveal again.
        if (revealed == id) return
        val meeting = list.firstOrNull { it.id == id } ?: return
        // Marked as handled once the meeting is in the list, so a missing group does not trigger
        // another attempt for the same meeting.
        revealed = id
        val group = known.firstOrNull { it.id == meeting.groupId } ?: return
        if (known.tree().path(group.id).any { folder -> known.firstOrNull { it.id == folder }?.collapsed == true }) {
            scope.launch { expand(group.id) }
        }
    }

    /** Folders depth-first from the roots, then each loose section under its own heading. */
    private fun nodes(
        tree: FolderTree,
        grouped: List<LibrarySection>,
        loose: List<LibrarySection>,
    ): List<LibraryNode> {
        // If two sections share a group id, the later one wins.
        val sections = grouped.associateBy { it.group?.id }
        val out = mutableListOf<LibraryNode>()

        // A collapsed folder hides its subfolders and entries.
        fun folder(id: Long) {
            // A folder without a section is skipped together with all its subfolders.
            val section = sections[id] ?: return
            val header = section.group ?: return
            out.add(LibraryNode.Folder(header))
            if (header.collapsed) return
            tree.childrenOf(id).forEach { folder(it) }
            // Subfolders come before the folder's own entries, which sit one level deeper than its
            // header.
            section.entries.forEach { out.add(LibraryNode.Item(it, header.depth + 1)) }
        }

        tree.childrenOf(null).forEach { folder(it) }
        loose.forEach { section ->
            out.add(LibraryNode.Heading(section.title))
            // Loose entries keep the default item depth.
            section.entries.forEach { out.add(LibraryNode.Item(it)) }
        }
        return out
    }

    private fun row(meeting: Meeting): LibraryRow =
        LibraryRow(
            meeting.id,
            title(meeting),
            time(meeting),
            meeting.durationMs?.let { MeetingTime.duration(it) },
            meeting.status,
            locked(meeting.id),
            plans != null && interview(meeting),
            // Only a group id that still exists is kept.
            meeting.groupId?.takeIf { id -> known.any { it.id == id } },
            known.firstOrNull { it.id == meeting.groupId }?.name,
            known.firstOrNull { it.id == meeting.groupId }?.colorIndex,
            meeting.startedAtEpochMs,
        )

    /** Whether the meeting's type is an interview type; a failing type lookup counts as no types. */
    private fun interview(meeting: Meeting): Boolean =
        runCatching { types() }
            .getOrDefault(emptyList())
            .firstOrNull { it.id == meeting.typeId }
            ?.interview ?: false

    // Only the active meeting is locked.
    private fun locked(id: MeetingId): Boolean = id == active

    fun title(meeting: Meeting): String = LibraryStrings.title(meeting, format)

    private fun time(meeting: Meeting): String = format.clock(meeting.startedAtEpochMs)

    /** Appends the folder ids under [parent] to [order], depth-first. */
    private fun walk(tree: FolderTree, order: MutableList<Long>, parent: Long?) {
        for (child in tree.childrenOf(parent)) {
            // Each parent is added before its children.
            order += child
            walk(tree, order, child)
        }
    }
}
