package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.privacy.PrivateNumbers
import com.dralevo.aparte.ai.skills.AppCommandRunner
import com.dralevo.aparte.ai.skills.ChatEdits
import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.ChatFileKeeper
import com.dralevo.aparte.ai.skills.DocAnswer
import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.DocKind
import com.dralevo.aparte.ai.skills.DocRequest
import com.dralevo.aparte.ai.skills.DocTurn
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ai.skills.NotePrompt
import com.dralevo.aparte.ai.skills.SearchTerms
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.NoteChatRepository
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PrivateNumberScope
import com.dralevo.aparte.core.storage.SavedChatEntry
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.ui.assistant.ChatAttachments
import com.dralevo.aparte.ui.designsystem.Transfer
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MAX_READ = 20

/**
 * The assistant beside a note: one conversation per page (and a shared one for "Everything"),
 * requests that edit the open note through [DocAssist] and can be undone, the commands a reply
 * carries, files attached to the request, and the offer to fill a note from a transcript that
 * ended.
 */
class NoteAssistant(
    internal val note: NotePresenter,
    private val assist: DocAssist,
    everything: EverythingAsk,
    search: EverythingSearch,
    connections: ConnectionRepository,
    settings: SettingsStore,
    internal val wallClock: WallClock,
    private val format: TimeFormat,
    private val scope: CoroutineScope,
    private val attachments: NoteAttachments? = null,
    private val templates: TemplateLibrary? = null,
    commands: AppCommandRunner? = null,
    private val transcripts: NoteTranscripts? = null,
    edits: ChatEdits? = null,
    private val repository: NoteChatRepository? = null,
    terms: SearchTerms? = null,
    /** Where the model calls run. */
    private val background: CoroutineContext = Dispatchers.Default,
    reader: FileReader = FileReader(),
    keeper: ChatFileKeeper? = null,
    private val access: WriteAccess = AlwaysWritable,
    /** Meetings whose recording ended. */
    endedMeetings: Flow<MeetingId> = emptyFlow(),
    private val privacy: PrivateNumberScope = PrivateNumberScope.None,
    analytics: Analytics = NoOpAnalytics,
) : ChatInput {

    internal val _state = MutableStateFlow(NoteAssistUiState(canAttach = attachments != null))
    val state: StateFlow<NoteAssistUiState> = _state.asStateFlow()

    /** The note the assistant sits beside. */
    val noteState: StateFlow<NoteUiState> get() = note.state

    /** The year formulas in replies are computed in. */
    val year: Int? get() = NoteFormulas.year(wallClock.epochMillis())

    internal val asker = LibraryAsk(everything, search, wallClock, format, commands, edits, terms,
        privacy = privacy, analytics = analytics)

    /** Each page's conversation, by page id. */
    internal val chats = mutableMapOf<Long, List<NoteChatEntry>>()

    /** The "Everything" conversation. */
    internal var shared: List<NoteChatEntry> = emptyList()

    /** Conversations read from storage, by page id; null is the shared one. */
    internal val ready = mutableSetOf<Long?>()

    /** Locked pages, whose conversations are kept out of storage. */
    internal val sealed = mutableSetOf<Long>()

    /** The undo of each command, by entry id and action index. */
    internal val undos = mutableMapOf<Pair<Int, Int>, suspend () -> Unit>()

    /** The model a fresh conversation starts on. */
    internal var fallback: ModelChoice? = null

    /** Files staged for the next request, read from the note's own attachments. */
    internal val noteFiles: ChatAttachments? = attachments?.let { ChatAttachments(InNote(it), reader, scope) }

    /** What each AI change replaced: the page, the text before and the text after, by entry id. */
    private val changes = mutableMapOf<Int, Triple<Long, String, String>>()

    /** Meetings whose transcript a page waits for, and the pages with a fill on offer. */
    private val watched = mutableMapOf<MeetingId, Long>()

    /** Where each request typed inside the note was typed, by entry id. */
    private val inlines = mutableMapOf<Int, InlineAt>()
    private val offers = mutableSetOf<Long>()

    private var job: Job? = null
    private var next = 0

    init {
        scope.launch { observeModelMenu(connections, settings) }
        noteFiles?.let { chat -> scope.launch { showChipsOn(chat) } }
        note.lockState?.let { locks -> scope.launch { forgetWhenLocked(locks) } }
        scope.launch { forwardEndedMeetings(endedMeetings) }
        scope.launch { note.state.collect(NoteChangeCollector(this@NoteAssistant)) }
        load(null)
    }

    /** The note's attachments as files a request can carry, for the page on screen. */
    inner class InNote(internal val store: NoteAttachments) : LocalFiles {
        override suspend fun pick(): List<String>? = _state.value.pageId?.let { store.pick(it) }
        override suspend fun size(path: String): Long? = _state.value.pageId?.let { store.size(it, path) }
        override suspend fun bytes(path: String): ByteArray? = _state.value.pageId?.let { readBytes(it, path) }
        override fun name(path: String): String = path
    }

    // ---- Conversation keeping ----

    /** Puts the conversation on screen back where it belongs. */
    internal fun store() {
        val s = _state.value
        if (s.scope == AssistScope.EVERYTHING) shared = s.entries
        else s.pageId?.let { chats[it] = s.entries }
    }

    /** Reads a page's saved conversation, or the shared one for null, once. */
    internal fun load(key: Long?) {
        val store = repository ?: run { ready += key; return }
        if (key in ready) return
        scope.launch { NoteAssistantLoad(store, key, this@NoteAssistant).run() }
    }

    /** A saved entry, shown again under a fresh id. */
    internal fun restore(saved: SavedChatEntry): NoteChatEntry = SavedChats.entry(next++, saved)

    /** Saves a conversation; opening entries and the conversations of locked pages are not kept. */
    internal fun persist(key: Long?) {
        val store = repository ?: return
        if (key != null && key in sealed) return
        val entries = (if (key == null) shared else chats[key].orEmpty())
            .filterNot { it.opening || it.pending }
            .map { SavedChats.saved(it) }
        scope.launch {
            try {
                store.save(key, entries, wallClock.epochMillis())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                asker.failed()
            }
        }
    }

    /** A locked page's conversation leaves storage. */
    internal fun seal(pageId: Long) {
        if (!sealed.add(pageId)) return
        repository?.let { store -> scope.launch { NoteAssistantSeal(store, pageId, this@NoteAssistant).run() } }
    }

    /** Forgets the conversations of locked pages. */
    internal fun forgetSealed() {
        sealed.forEach { chats.remove(it) }
        _state.update { s ->
            if (s.scope == AssistScope.NOTE && s.pageId in sealed) s.copy(entries = emptyList(), undoable = null) else s
        }
    }

    /** Opens an empty page's conversation with a question and a few ideas. */
    internal suspend fun greet(pageId: Long, kind: PageKind, text: String) {
        val s = _state.value
        if (!s.connected || pageId !in ready || text.isNotBlank() || chats[pageId].orEmpty().isNotEmpty()) return
        if (s.scope != AssistScope.NOTE || s.pageId != pageId) return
        val learned = note.templates().map { it.type }
        val saved = templates?.all()?.map { it.name }.orEmpty()
        val opening = NoteChatEntry(
            id = next++, request = "", reply = NoteStrings.OPENING, opening = true,
            suggestions = NoteStrings.starters(learned, saved).ifEmpty { NoteStrings.suggestions(kind) },
        )
        chats[pageId] = listOf(opening)
        _state.update { if (it.pageId == pageId && it.scope == AssistScope.NOTE) it.copy(entries = listOf(opening)) else it }
    }

    /** Shows the files staged for the next request. */
    internal fun showChips() {
        _state.update { it.copy(attached = noteFiles?.state?.value.orEmpty()) }
    }

    /** Shows the fill offer when the page on screen has one. */
    internal fun showFillOffer() {
        _state.update { it.copy(fillOffer = it.pageId != null && it.pageId in offers) }
    }

    /** The undo of the last AI change stays offered only while the note still holds that change. */
    internal fun refreshUndo(pageId: Long?, text: String) {
        _state.update { s ->
            val id = s.undoable ?: return@update s
            val change = changes[id]
            if (change != null && change.first == pageId && change.third == text) s else s.copy(undoable = null)
        }
    }

    // ---- Input ----

    override fun type(text: String) {
        _state.update { it.copy(input = text) }
    }

    /** Puts a suggestion into the input and sends it. */
    fun suggest(text: String) {
        if (!access.allows(WriteAction.AI)) return
        type(text)
        send()
    }

    override fun send() {
        if (!access.allows(WriteAction.AI)) return
        val current = _state.value
        if (!current.canSend) return
        val option = current.models.firstOrNull { it.choice == current.model } ?: return
        request(current.input.trim(), option, noteFiles?.take().orEmpty(), current.files)
    }

    /** A request typed inside the note, at [at]: the model works at that spot, or answers in the chat. */
    fun prompt(text: String, at: InlineAt) {
        if (!access.allows(WriteAction.AI) || text.isBlank()) return
        val current = _state.value
        if (!current.canPrompt) return
        val option = current.models.firstOrNull { it.choice == current.model } ?: return
        _state.update { it.copy(inline = InlineRun(at, text)) }
        request(text.trim(), option, emptyList(), emptyList(), at)
    }

    private fun request(request: String, option: ModelOption, ready: List<ChatFile>, files: List<String>, at: InlineAt? = null) {
        val current = _state.value
        val pageId = current.pageId
        val entry = NoteChatEntry(id = next++, request = request, files = files, model = option.name)
        at?.let { inlines[entry.id] = it }
        // The conversation's earlier turns that got a reply, oldest first.
        val history = DocTurn.recent(current.entries.filter { !it.opening }.mapNotNull { e ->
            e.reply?.let { DocTurn(e.request, it) }
        })
        _state.update { it.copy(entries = it.entries.filterNot { e -> e.opening } + entry, input = "", busy = true) }
        store()
        job = scope.launch { runSend(request, entry, files, option, history, pageId, ready, current.scope) }
    }

    override fun stop() {
        if (!_state.value.busy) return
        job?.cancel()
        job = null
        _state.update { s ->
            s.copy(busy = false, inline = null,
                entries = s.entries.map { if (it.pending) it.copy(reply = NoteStrings.CANCELLED) else it })
        }
        store()
    }

    override fun attach() {
        if (!access.allows(WriteAction.IMPORT)) return
        val store = attachments ?: return
        val pageId = _state.value.pageId ?: return
        scope.launch { NoteAssistantAttach(store, pageId, this@NoteAssistant).run() }
    }

    override fun drop(transfer: Transfer): Boolean {
        if (!access.allows(WriteAction.IMPORT)) return false
        val text = transfer.text
        if (transfer.files.isNotEmpty()) {
            val store = attachments ?: return false
            val pageId = _state.value.pageId ?: return false
            scope.launch { attachFiles(store, pageId, transfer.files) }
            return true
        }
        if (text.isNullOrEmpty()) return false
        val composed = _state.value.input.trimEnd()
        type(if (composed.isEmpty()) text else "$composed $text")
        return true
    }

    override fun removeFile(key: Int) {
        noteFiles?.remove(key)
    }

    override fun toggleImage(key: Int) {
        noteFiles?.toggleImage(key)
    }

    /** References files now in the note from the page, and stages them for the next request. */
    internal fun attachNames(pageId: Long, names: List<String>) {
        if (_state.value.pageId != pageId) return
        note.attach(NoteStrings.SECTION_ATTACHMENTS, names)
        noteFiles?.add(names)
    }

    // ---- Model and scope ----

    /** Picks the model; ignored when it isn't offered. */
    fun choose(choice: ModelChoice) {
        _state.update { s -> if (s.models.any { it.choice == choice }) s.copy(model = choice) else s }
    }

    /** Switches between this note's conversation and the shared one. */
    fun setScope(picked: AssistScope) {
        store()
        _state.update { s ->
            s.copy(
                scope = picked,
                entries = if (picked == AssistScope.NOTE) s.pageId?.let { chats[it] }.orEmpty() else shared,
                undoable = null,
            )
        }
        load(if (picked == AssistScope.NOTE) _state.value.pageId else null)
    }

    // ---- Clearing ----

    fun askClear() {
        _state.update { it.copy(clearing = true) }
    }

    fun cancelClear() {
        _state.update { it.copy(clearing = false) }
    }

    /** Deletes the conversation on screen; the note doesn't change. */
    fun clear() {
        job?.cancel()
        job = null
        val s = _state.value
        val key = if (s.scope == AssistScope.EVERYTHING) null else s.pageId
        val gone = s.entries.map { it.id }.toSet()
        undos.keys.removeAll { it.first in gone }
        gone.forEach { changes.remove(it) }
        if (key == null) shared = emptyList() else chats[key] = emptyList()
        _state.update {
            it.copy(entries = emptyList(), clearing = false, busy = false, undoable = null, inline = null, model = fallback ?: it.model)
        }
        repository?.let { store -> scope.launch { store.clear(key) } }
    }

    // ---- Replies ----

    /** Edits the open note as [request] asks, and says what was done. */
    internal suspend fun editNote(
        entry: NoteChatEntry,
        option: ModelOption,
        request: String,
        history: List<DocTurn>,
        pageId: Long?,
        files: List<String>,
        ready: List<ChatFile>,
    ): NoteChatEntry {
        val shown = note.state.value
        if (pageId == null || shown.pageId != pageId || !shown.loaded) return entry.copy(error = NoteStrings.LOADING)
        val before = shown.text
        // A request typed inside the note marks its spot in the draft.
        val at = inlines.remove(entry.id)
        val meetings = transcripts?.of(before).orEmpty()
        val room = NotePrompt.room(option.target.contextTokens, before.length + request.length)
        val context = listOfNotNull(
            NotePrompt.context(wallClock.epochMillis(), format.timeZone),
            if (before.isBlank()) NotePrompt.starter(note.templates(), templates?.all()?.map { it.name }.orEmpty()) else null,
            NotePrompt.meetings(meetings, room, format.timeZone),
            at?.let { NotePrompt.inline() },
        ).joinToString("\n\n")
        val doc = DocRequest(
            DocKind.NOTE, shown.title, at?.let { NoteLines.mark(before, it) } ?: before, request, NotePrompt.LIMIT, history,
            page = shown.kind, context = context, attached = ready, source = shown.title,
        )
        val answer = PrivateNumbers.Key.within(privacy.page(pageId)) {
            withContext(background) { assist.ask(option.target, doc) { emptyList() } }
        }
        // A request that isn't about its spot goes to the chat instead, and the panel opens on it.
        if (at != null && (answer as? DocAnswer.Reply)?.reply?.trim() == NotePrompt.OUT_OF_SCOPE) {
            _state.update { it.copy(inline = null, reveal = it.reveal + 1) }
            return editNote(entry, option, request, history, pageId, files, ready)
        }
        val created = (answer as? DocAnswer.Changed)?.notes.orEmpty() + (answer as? DocAnswer.Reply)?.notes.orEmpty()
        val titles = created.mapNotNull { note.create(it.title, it.text)?.title }
        val kept = (answer as? DocAnswer.Changed)?.templates.orEmpty() + (answer as? DocAnswer.Reply)?.templates.orEmpty()
        val names = templates?.let { library -> kept.filter { library.save(library.named(it.name)?.id, it.text).isEmpty() }.map { it.name } }
        val made = listOf(NoteStrings.created(titles), NoteStrings.saved(names.orEmpty())).filter { it.isNotEmpty() }.joinToString(" ")
        return when (answer) {
            is DocAnswer.Changed -> {
                val now = note.state.value
                // A page switch or an edit while the model worked leaves the note as it is.
                if (now.pageId != pageId || now.text != before) {
                    entry.copy(reply = answer.reply)
                } else {
                    note.replace(if (at != null) NoteLines.unmark(answer.document) else answer.document)
                    changes[entry.id] = Triple(pageId, before, note.state.value.text)
                    entry.copy(reply = listOf(answer.reply, made).filter { it.isNotEmpty() }.joinToString(" "), changed = true)
                }
            }
            is DocAnswer.Reply -> entry.copy(reply = listOf(answer.reply, made).filter { it.isNotEmpty() }.joinToString(" "))
            is DocAnswer.Invalid -> entry.copy(reply = answer.reply, problems = answer.problems)
            is DocAnswer.Failed -> entry.copy(error = answer.error)
        }
    }

    /** Runs the commands a reply carries, keeping each undo under the entry. */
    internal suspend fun commands(entry: NoteChatEntry, option: ModelOption): NoteChatEntry =
        asker.runCommands(entry, option) { index, undo -> undos[entry.id to index] = undo }

    /** Puts a finished entry in place of its pending one, in the conversation it was asked in. */
    internal fun finish(chosenScope: AssistScope, pageId: Long?, entry: NoteChatEntry) {
        val key = if (chosenScope == AssistScope.EVERYTHING) null else pageId
        val swap = { list: List<NoteChatEntry> -> list.map { if (it.id == entry.id) entry else it } }
        store()
        if (key == null) shared = swap(shared) else chats[key] = swap(chats[key].orEmpty())
        _state.update { s ->
            val shown = if (s.scope == AssistScope.EVERYTHING) key == null else key != null && s.pageId == key
            s.copy(
                entries = if (shown) swap(s.entries) else s.entries,
                busy = false,
                inline = null,
                undoable = if (shown && entry.changed) entry.id else s.undoable,
            )
        }
        persist(key)
    }

    /** Changes one entry where it is shown and where it is kept. */
    internal fun update(entryId: Int, change: (NoteChatEntry) -> NoteChatEntry) {
        val swap = { list: List<NoteChatEntry> -> list.map { if (it.id == entryId) change(it) else it } }
        for (kept in chats.entries) kept.setValue(swap(kept.value))
        shared = swap(shared)
        _state.update { it.copy(entries = swap(it.entries)) }
        store()
        val key = chats.entries.firstOrNull { (_, list) -> list.any { it.id == entryId } }?.key
        persist(key)
    }

    /** Puts the note back as it was before the entry's change. */
    fun undo(entryId: Int) {
        if (!access.allows()) return
        val (pageId, before, after) = changes[entryId] ?: return
        val now = note.state.value
        if (now.pageId != pageId || now.text != after) return
        changes.remove(entryId)
        note.replace(before)
        _state.update { it.copy(undoable = null) }
        update(entryId) { it.copy(undone = true) }
    }

    /** Undoes one command of an entry, at most once. */
    fun undoAction(entryId: Int, index: Int) {
        if (!access.allows()) return
        val undo = undos.remove(entryId to index) ?: return
        scope.launch { runUndoAction(undo, entryId, index) }
    }

    /** Runs the picked candidate of a choice row. */
    fun choose(entryId: Int, index: Int, choice: Int) {
        val s = _state.value
        val action = s.entries.firstOrNull { it.id == entryId }?.actions?.getOrNull(index) ?: return
        if (action.picked != null || choice !in action.choices.indices) return
        val option = s.models.firstOrNull { it.choice == s.model } ?: return
        val change = { done: NoteAction ->
            update(entryId) { e -> e.copy(actions = e.actions.mapIndexed { i, a -> if (i == index) done else a }) }
        }
        change(action.copy(picked = choice))
        scope.launch { NoteAssistantChoose(change, this@NoteAssistant, action, choice, option, entryId, index).run() }
    }

    // ---- Transcripts ----

    /** The page waits for [meetingId]'s transcript to end, to offer filling itself from it. */
    fun watchTranscript(pageId: Long, meetingId: MeetingId) {
        watched[meetingId] = pageId
    }

    /** A watched meeting ended: its page gets the fill offer. */
    internal fun transcriptEnded(meetingId: MeetingId) {
        val pageId = watched.remove(meetingId) ?: return
        offers += pageId
        showFillOffer()
    }

    /** Fills the note from its transcripts. */
    fun fillFromTranscript() {
        val pageId = _state.value.pageId ?: return
        val s = _state.value
        val option = s.models.firstOrNull { it.choice == s.model } ?: return
        if (!access.allows(WriteAction.AI) || !s.canPrompt) return
        offers -= pageId
        showFillOffer()
        request(NoteStrings.FILL_FROM_TRANSCRIPT_REQUEST, option, emptyList(), emptyList())
    }

    fun declineFill() {
        _state.value.pageId?.let { offers -= it }
        showFillOffer()
    }
}
