package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.storage.InterviewPlanRepository
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update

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

    /** The type defaults as they were last read. */
    private var typeDefaults: Map<String, Long> = emptyMap()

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
                publish()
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
                combine(repository.observeMeetings(), folders.observeGroups(), folders.observeTypeDefaults(), standalone) { m, g, d, s ->
                    Quad(m, g, d, s)
                }.collect { (resolved, foldered, defaults, loose) ->
                    meetings = resolved
                    known = foldered
                    typeDefaults = defaults
                    stored = loose
                    publish()
                }
            }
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
        _state.update { it.copy(selected = null, opened = null, inNotes = emptySet(), revealed = null) }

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

}
