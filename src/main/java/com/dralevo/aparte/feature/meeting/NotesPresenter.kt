package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewNote
import com.dralevo.aparte.core.storage.Note
import com.dralevo.aparte.core.storage.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Presents one meeting's notes as state: the notes list, the timestamp each
 * new note is taken at, the open inline composer/editor, the delete
 * confirmation, and the in-place edits of the meeting context and prep cards.
 */
class NotesPresenter(
    private val notes: NoteRepository,
    private val meetings: MeetingRepository,
    private val clock: WallClock,
    private val scope: CoroutineScope,
    /** The write gate: when it disallows, the mutate paths no-op. */
    private val access: WriteAccess = AlwaysWritable,
    /** Invoked after a prep note saves. */
    private val onPrepSaved: (MeetingId) -> Unit = {},
) {
    private val _state = MutableStateFlow(NotesUiState())

    /** The notes surface as state (the full notes list the UI renders). */
    val state: StateFlow<NotesUiState> = _state.asStateFlow()

    private var follow: Job? = null
    private var anchor: (() -> Long)? = null
    // One counter feeds both draft and highlight request ids, so every request gets a value no
    // earlier one had.
    private var requests = 0L

    /**
     * Points the surface at [meetingId]'s notes. When the meeting is
     * running, pass [liveAnchor] — a read of the current recording clock —
     * and new notes taken here anchor at the running timestamp.
     */
    fun follow(meetingId: MeetingId?, liveAnchor: (() -> Long)? = null) {
        anchor = liveAnchor
        _state.update { it.copy(contextEditable = meetingId != null && liveAnchor == null) }
        // The anchor and flag above are refreshed before this return, so re-following the same
        // meeting with or without a clock only swaps them and keeps the draft, confirmation and
        // collected notes.
        if (meetingId == _state.value.meetingId && follow?.isActive == true) return
        follow?.cancel()
        // A different meeting (or null) resets the whole state, dropping any open draft, delete
        // confirmation or card edit from the previous one.
        _state.value = NotesUiState(meetingId = meetingId, contextEditable = meetingId != null && liveAnchor == null)
        if (meetingId == null) return
        // A collector cancelled mid-update could still emit; the meetingId check inside the update
        // drops any emission that no longer matches the followed meeting.
        follow = scope.launch {
            combine(
                notes.observe(meetingId),
                meetings.observeSegments(meetingId),
                meetings.observeMeetings(), // context + planned change off-path → follow them
            ) { n, s, all -> items(n, s) to all.firstOrNull { it.id == meetingId } }
                .collect { (items, meeting) ->
                    _state.update { current ->
                        if (current.meetingId != meetingId) return@update current
                        current.copy(
                            notes = items,
                            noted = noted(items),
                            // A delete confirmation stands only while its note stands.
                            deleting = current.deleting?.let { pending -> items.firstOrNull { it.id == pending.id } },
                            context = meeting?.context,
                            prep = meeting?.prep,
                            planned = meeting?.planned ?: false,
                        )
                    }
                }
        }
    }

    /** Opens the composer for a new note anchored at the current timestamp. */
    fun startNew() {
        // The write gate: when writes are not allowed, the path no-ops.
        if (!access.allows()) return
        // The clock is read once, at open time, and negative reads clamp to 0; without a live
        // anchor the new note has no anchor.
        val at = anchor?.let { NoteAnchor(ms = it().coerceAtLeast(0L)) }
        open(NoteDraft(noteId = null, anchor = at, text = "", request = ++requests))
    }

    /**
     * Opens the composer for a new note anchored at the given [anchor]
     * (e.g. a tapped transcript passage) rather than at the recording clock.
     */
    fun startNewAt(anchor: NoteAnchor) {
        if (!access.allows()) return
        open(NoteDraft(noteId = null, anchor = anchor, text = "", request = ++requests))
    }

    /** Opens the inline editor over [noteId]'s text, keeping its anchor. */
    fun startEdit(noteId: Long) {
        if (!access.allows()) return
        val note = _state.value.notes.firstOrNull { it.id == noteId } ?: return
        open(
            NoteDraft(
                noteId = note.id,
                anchor = note.anchorMs?.let { NoteAnchor(it, note.segmentId, note.quote) },
                text = note.text,
                request = ++requests,
            ),
        )
    }

    /** Saves the open draft's [text]. Blank text on a new note just closes
     *  it; blank text on an edit leaves the note as it was. Returns true
     *  when the draft was sent or, for a blank new note, closed. */
    fun save(text: String): Boolean {
        if (!access.allows()) return false
        val draft = _state.value.draft ?: return false
        val meetingId = _state.value.meetingId ?: return false
        // A blank edit returns false and leaves the editor open; a blank new note closes and
        // returns true.
        if (text.isBlank()) {
            if (draft.noteId == null) cancel()
            return draft.noteId == null
        }
        // The draft is cleared before the write launches, so a repeated save finds no draft and
        // returns false instead of writing twice.
        _state.update { it.copy(draft = null) }
        // The timestamp is read at the call, not when the coroutine runs.
        val now = clock.epochMillis()
        scope.launch {
            val noteId = draft.noteId
            if (noteId == null) {
                notes.create(
                    NewNote(
                        meetingId = meetingId,
                        text = text,
                        anchorMs = draft.anchor?.ms,
                        segmentId = draft.anchor?.segmentId,
                        quote = draft.anchor?.quote,
                    ),
                    at = now,
                )
            } else {
                notes.update(noteId, text, at = now)
            }
        }
        return true
    }

    /** Closes the composer/editor without saving. */
    fun cancel() = _state.update { it.copy(draft = null) }

    /** Shows the inline delete confirmation for [noteId] (never instant). */
    fun askDelete(noteId: Long) {
        val note = _state.value.notes.firstOrNull { it.id == noteId } ?: return
        _state.update { it.copy(deleting = note) }
    }

    /** Dismisses the confirmation and keeps the note. */
    fun cancelDelete() = _state.update { it.copy(deleting = null) }

    /** Confirms the delete: drops the note (and any open draft on it). */
    fun confirmDelete() {
        val note = _state.value.deleting ?: return
        // A draft open on the deleted note is dropped too, so it cannot later send an update for a
        // removed row.
        _state.update {
            it.copy(
                deleting = null,
                draft = it.draft?.takeIf { draft -> draft.noteId != note.id },
            )
        }
        scope.launch { notes.delete(note.id) }
    }

    /**
     * Asks the notes UI to reveal [noteId]. Each request carries a fresh
     * id so repeated reveals of the same note all fire.
     */
    fun reveal(noteId: Long) = _state.update { it.copy(highlight = NoteHighlight(noteId, ++requests)) }

    /** Opens the meeting context card for editing (if it is editable). */
    fun editContext() {
        if (!access.allows()) return // gated
        if (_state.value.contextEditable) _state.update { it.copy(editingContext = true) }
    }

    /** Saves the context card's [text]. */
    fun saveContext(text: String) {
        if (!access.allows()) return
        val meetingId = _state.value.meetingId ?: return
        // Editability is checked again at save, since it can change after the editor opened.
        if (!_state.value.contextEditable) return
        _state.update { it.copy(editingContext = false) }
        scope.launch { meetings.setContext(meetingId, text) }
    }

    /** Closes the context editor without saving. */
    fun cancelContext() = _state.update { it.copy(editingContext = false) }

    /** Opens the prep card for editing (if the context is editable). */
    fun editPrep() {
        if (!access.allows()) return
        if (_state.value.contextEditable) _state.update { it.copy(editingPrep = true) }
    }

    /** Saves the prep the user edited, then reports it through [onPrepSaved]. */
    fun savePrep(text: String) {
        if (!access.allows()) return
        val meetingId = _state.value.meetingId ?: return
        if (!_state.value.contextEditable) return
        _state.update { it.copy(editingPrep = false) }
        scope.launch {
            // onPrepSaved runs only after setPrep returns; if setPrep throws, it is not called.
            meetings.setPrep(meetingId, text)
            onPrepSaved(meetingId)
        }
    }

    /** Closes the prep editor without saving. */
    fun cancelPrep() = _state.update { it.copy(editingPrep = false) }

    private fun open(draft: NoteDraft) {
        // Without a followed meeting no composer opens, so save always has a meeting to write to.
        if (_state.value.meetingId == null) return
        _state.update { it.copy(draft = draft) }
    }

    companion object {
        /** Resolves each stored [Note] to a row: its segment pointer stays
         *  only while that segment exists; the lead segment falls back to the
         *  segment at/nearest the note's anchor ms. */
        fun items(notes: List<Note>, segments: List<Segment>): List<NoteItem> {
            // Set of existing segment ids, for a constant-time check per note.
            val live = segments.mapTo(HashSet()) { it.id }
            return notes.map {
                // A pointer to a segment that no longer exists becomes null rather than dangling.
                val segment = it.segmentId?.takeIf(live::contains)
                // For segments starting at 0, 5000 and 9000 ms, a note at 7000 ms leads to the
                // 5000 segment and one at -10 ms to the 0 segment. With no segments, or no anchor,
                // the lead is null.
                NoteItem(
                    id = it.id,
                    text = it.text,
                    anchorMs = it.anchorMs,
                    segmentId = segment,
                    quote = it.quote,
                    jumpTo = segment ?: it.anchorMs?.let { ms -> at(segments, ms) },
                )
            }
        }

        /** The id of the last segment starting at/before [ms], else of the
         *  earliest segment. */
        fun at(segments: List<Segment>, ms: Long): Long? =
            segments.filter { it.startMs <= ms }.maxByOrNull { it.startMs }?.id
                ?: segments.minByOrNull { it.startMs }?.id

        /**
         * segmentId → the id of the first note (in list order) anchored to
         * it, so a transcript line can look up its note with a map read.
         */
        internal fun noted(items: List<NoteItem>): Map<Long, Long> {
            val out = LinkedHashMap<Long, Long>()
            items.forEach { item ->
                val segmentId = item.segmentId
                // A later note on the same segment never replaces the first one, and the map keeps
                // that first-seen order.
                if (segmentId != null && segmentId !in out) out[segmentId] = item.id
            }
            return out
        }
    }
}
