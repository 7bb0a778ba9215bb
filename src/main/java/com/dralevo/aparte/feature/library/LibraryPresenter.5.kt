package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.storage.FolderTree
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.MeetingSearch
import com.dralevo.aparte.core.storage.tree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryPresenter(
  private val repository: MeetingRepository,
  private val format: TimeFormat,
  private val scope: CoroutineScope,
  private val searchDelayMs: Long,
  private val measurements: Measurements,
  private val types: () -> List<MeetingTypeOption> = { emptyList() },
  private val groups: MeetingGroupRepository? = null,
  /**
   * Whether writes are allowed; every mutating entry point checks it first.
   */
  private val access: WriteAccess = WriteAccess { true },
  private val _state: MutableStateFlow<LibraryUiState>,
  /**
   * The currently loaded meetings and groups, backing the mutating and opening entry points.
   */
  private var meetings: List<Meeting> = emptyList(),
  private var known: List<MeetingGroup> = emptyList(),
  /**
   * Per-type default group: [MeetingTypeOption.id] to the id of the group it defaults to.
   */
  private var typeDefaults: Map<String, Long> = emptyMap(),
) {
  // The pending debounced search; each new query cancels it.
  private var search: Job? = null

  /** Saves [groupId] as the default group for [typeId] when unset or different; tapping the current default clears it. Unknown groups are ignored. */
  fun toggleTypeDefault(groupId: Long, typeId: String) {
    if (!access.allows()) return
    val store = groups ?: return
    if (known.none { it.id == groupId }) return
    // Choosing the group that is already the default clears the default instead of saving it
    // again.
    val next =
      if (typeDefaults[typeId] == groupId) null else groupId
    scope.launch { saveTypeDefault(store, typeId, next) }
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
    scope.launch { saveOrder(store, order) }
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
      _state.update { it.copy(segments = null, pages = null) }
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
      _state.update { it.copy(segments = titleMatches + passageMatches, pages = pageMatches) }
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

}
