package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.privacy.PrivateNumbers
import com.dralevo.aparte.ai.skills.AppCommandRunner
import com.dralevo.aparte.ai.skills.ChatEdits
import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.DocTurn
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelMenu
import com.dralevo.aparte.ai.skills.SearchTerms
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
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.PrivateNumberScope
import com.dralevo.aparte.core.storage.SavedChatEntry
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.ui.assistant.AttachStrings
import com.dralevo.aparte.ui.assistant.ChatAttachments
import com.dralevo.aparte.ui.designsystem.Transfer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * General chat that isn't tied to a note: steers asks through [LibraryAsk], carries the chat's
 * own request history forward and, when [LocalFiles] are given, takes loose file attachments.
 */
class GeneralChat(
    everything: EverythingAsk,
    search: EverythingSearch,
    connections: ConnectionRepository,
    settings: SettingsStore,
    wallClock: WallClock,
    format: TimeFormat,
    private val scope: CoroutineScope,
    commands: AppCommandRunner? = null,
    edits: ChatEdits? = null,
    terms: SearchTerms? = null,
    files: LocalFiles? = null,
    reader: FileReader = FileReader(),
    internal val queries: LibraryQueries? = null,
    private val memory: (() -> Boolean)? = null,
    private val notes: (suspend (String, String) -> Long)? = null,
    /** Write access: AI chat and note creation are withheld when it doesn't allow them. */
    private val access: WriteAccess = AlwaysWritable,
    /** Private-number scope handed to the asker. */
    private val privacy: PrivateNumberScope = PrivateNumberScope.None,
    /** Usage counters handed to the asker. */
    analytics: Analytics = NoOpAnalytics,
) : ChatInput {

    /**
     * Attachments are offered only when files were given, and memory starts from the callback's
     * current value.
     */
    private val _state = MutableStateFlow(
        GeneralChatUiState(
            canAttach = files != null,
            memory = memory?.invoke() ?: false,
            memoryShown = memory != null,
            canSave = notes != null,
        ),
    )

    private val asker = LibraryAsk(everything, search, wallClock, format, commands, edits, terms,
        privacy = privacy, analytics = analytics)

    // Private mode of this chat: sends run inside PrivateNumbers.Key.within with it; a new chat
    // (clear()) resets it to false.
    private var privateChat = false

    private val loose = if (files != null) ChatAttachments(files, reader, scope) else null
    private val undos = mutableMapOf<Pair<Int, Int>, suspend () -> Unit>()
    /** Files attached in earlier asks, so a bare follow-up can still refer to them; the newest ten are kept. */
    private var earlier: List<ChatFile> = emptyList()
    private var job: Job? = null
    private var next = 0
    val state: StateFlow<GeneralChatUiState> = _state.asStateFlow()

    init {
        scope.launch { observeConnections(connections, settings) }
        loose?.let { chat -> scope.launch { observeAttachments(chat) } }
    }

    override fun type(text: String) { _state.update { it.copy(input = text) } }

    /** Keeps the offered models in step with the connections and settings. */
    private suspend fun observeConnections(connections: ConnectionRepository, settings: SettingsStore) =
        ModelMenu.observe(connections, settings).collect { menu ->
            _state.update { s -> s.copy(models = menu.options, model = menu.keep(s.model)) }
        }

    /** Shows the files staged for the next send. */
    private suspend fun observeAttachments(chat: ChatAttachments): Nothing =
        chat.state.collect { files -> _state.update { it.copy(attached = files) } }

    /** Pick which chat engine answers this conversation's asks; ignored if it isn't offered. */
    fun choose(choice: ModelChoice) {
        // A model that isn't in the offered list is ignored, and the current choice stays.
        _state.update { current ->
            if (current.models.any { it.choice == choice }) current.copy(model = choice)
            else current
        }
    }

    /** Put a suggestion into the input and send it. */
    fun suggest(text: String) {
        // Access is checked before the input is touched, so withheld access leaves the typed text
        // as it was.
        if (!access.allows(WriteAction.AI)) return
        _state.update { it.copy(input = text) }
        send()
    }

    override fun send() {
        if (!access.allows(WriteAction.AI)) return
        val current = _state.value
        if (!current.canSend) return
        // If the chosen model is no longer offered, nothing is sent and the input is kept.
        val option = current.models.firstOrNull { it.choice == current.model } ?: return
        val ready = loose?.take() ?: emptyList()
        val typed = current.input.trim()
        // With no typed text, the request is built from the attachment count instead.
        val request = typed.ifEmpty { AttachStrings.request(ready.size) }
        // next is never reset, not even by clear(), so ids stay unique across cleared and reopened
        // chats.
        val id = next++
        val pending = NoteChatEntry(id = id, request = request, files = ready.map { it.name },
            model = option.name)
        // The chat's own prior turns that got a reply.
        val history = DocTurn.recent(current.entries.mapNotNull { e ->
            e.reply?.let { reply -> DocTurn(e.request, reply) }
        })
        // Files known before this send; afterwards the new ones replace same-named old ones,
        // newest ten kept.
        val before = earlier
        // This is updated before the ask runs. Example: earlier [a, b] and a send with [b, c] give
        // [a, b(new), c]; with eleven known files, the oldest is dropped.
        earlier = (before.filterNot { old -> ready.any { it.name == old.name } } + ready)
            .takeLast(10)
        // Memory is used when it's switched on, or when this chat has no memory switch.
        val useMemory = current.memory || memory == null
        _state.update { it.copy(entries = it.entries + pending, input = "", busy = true) }
        job = scope.launch {
            val done = try {
                // The whole ask runs under this chat's private mode.
                PrivateNumbers.Key.within(privateChat) {
                    // A bare follow-up with nothing newly attached is answered against the files
                    // from earlier asks.
                    val files = ready.ifEmpty { before }
                    asker.chat(pending, option, request, history, files, queries, useMemory)
                }
            } catch (e: CancellationException) {
                // Cancellation from stop() or clear() must propagate; catching it below would turn
                // it into a network-failure reply.
                throw e
            } catch (e: Exception) {
                // Any other error is recorded with the asker and shown as a network reply on the
                // pending entry.
                asker.failed()
                pending.copy(reply = EngineStrings.NETWORK)
            }
            // Undos are keyed by (entry id, action index), which is the same key undoAction() and
            // choose() use.
            val withActions = asker.runCommands(done, option) { index, undo -> undos[pending.id to index] = undo }
            // The reply replaces the pending entry by id. If clear() or show() removed it
            // meanwhile, the list is left unchanged.
            _state.update { s ->
                s.copy(entries = s.entries.map { if (it.id == withActions.id) withActions else it },
                    busy = false)
            }
        }
    }

    override fun stop() {
        // Every entry still pending is given the cancelled reply, not just the latest one.
        if (!_state.value.busy) return
        job?.cancel()
        job = null
        _state.update { s ->
            s.copy(busy = false,
                entries = s.entries.map { if (it.pending) it.copy(reply = NoteStrings.CANCELLED) else it })
        }
    }

    fun clear() {
        job?.cancel()
        job = null
        undos.clear()
        earlier = emptyList()
        // A new chat always starts non-private; the memory flag goes back to its default too.
        privateChat = false
        loose?.clear()
        _state.update {
            it.copy(entries = emptyList(), input = "", busy = false, memory = memory?.invoke() ?: false)
        }
    }

    // Reopen a saved conversation.
    fun show(saved: List<SavedChatEntry>) {
        clear()
        // Entries take fresh ids that continue from next.
        _state.update { s -> s.copy(entries = saved.map { SavedChats.entry(next++, it) }) }
    }

    fun undoAction(entryId: Int, index: Int) {
        if (!access.allows()) return
        // Removing the undo means it can run at most once, even on repeated taps.
        val undo = undos.remove(entryId to index) ?: return
        scope.launch { runUndo(undo, entryId, index) }
    }

    /** Runs one undo; the action is marked undone only when the undo itself succeeded. */
    private suspend fun runUndo(undo: suspend () -> Unit, entryId: Int, index: Int) {
        try {
            undo()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            asker.failed()
            return
        }
        replace(entryId, index) { it.copy(undone = true) }
    }

    /** Writes the reply as a note and remembers the note on its entry. */
    private suspend fun saveNote(
        saver: suspend (String, String) -> Long,
        entry: NoteChatEntry,
        reply: String,
        entryId: Int,
    ) {
        val id = try {
            saver(GeneralChatNote.title(entry.request), GeneralChatNote.text(entry.request, reply, entry.citations))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            asker.failed()
            return
        }
        _state.update { s -> s.copy(entries = s.entries.map { if (it.id == entryId) it.copy(savedNote = id) else it }) }
    }

    fun toggleMemory() { _state.update { it.copy(memory = !it.memory) } }

    /** Keep this chat reply as a note. */
    fun save(entryId: Int) {
        if (!access.allows(WriteAction.CREATE)) return
        val saver = notes ?: return
        val entry = _state.value.entries.firstOrNull { it.id == entryId } ?: return
        val reply = entry.reply?.takeIf(String::isNotBlank) ?: return
        // A reply that already has a saved note is not saved again.
        if (entry.savedNote != null) return // already saved
        scope.launch { saveNote(saver, entry, reply, entryId) }
    }

    /**
     * Confirm a proposed action: the pick is marked at once, the action runs, its undo is
     * remembered and the finished record replaces the pending one.
     */
    fun choose(entryId: Int, index: Int, choice: Int) {
        val state = _state.value
        val action = state.entries.firstOrNull { it.id == entryId }
            ?.actions?.getOrNull(index) ?: return
        // A choice may be made only once per action, and only within that action's choices.
        if (action.picked != null || choice !in action.choices.indices) return
        val option = state.models.firstOrNull { it.choice == state.model }
        // The pick is marked before the action runs, so a second tap is rejected by the picked
        // check above while the first is still in flight.
        replace(entryId, index) { it.copy(picked = choice) }
        scope.launch {
            val done = asker.choose(action, choice, option) { undo -> undos[entryId to index] = undo }
            replace(entryId, index) { done }
        }
    }

    /** Swap one action record in an entry. */
    private fun replace(entryId: Int, index: Int, change: (NoteAction) -> NoteAction) = _state.update { s ->
        s.copy(entries = s.entries.map { entry ->
            if (entry.id != entryId) entry
            else entry.copy(actions = entry.actions.mapIndexed { i, action ->
                if (i == index) change(action) else action
            })
        })
    }

    // Pick loose files to attach to the next send.
    override fun attach() {
        if (!access.allows(WriteAction.AI)) return
        loose?.pick()
    }

    /** Take dropped files, or append dropped text to the input; returns whether anything was taken. */
    override fun drop(transfer: Transfer): Boolean {
        if (!access.allows(WriteAction.AI)) return false
        val text = transfer.text
        // Dropped files take precedence over dropped text. Without attachment support, this
        // returns false.
        if (transfer.files.isNotEmpty()) return loose?.add(transfer.files) ?: false
        if (text.isNullOrEmpty()) return false
        val composed = _state.value.input.trimEnd()
        // Multi-line text starts on a new line, and other text is joined with a space. Example:
        // "hi  " plus "there" gives "hi there".
        type(if (composed.isEmpty()) text else composed + (if ('\n' in text) "\n" else " ") + text)
        return true
    }

    /** Drop one file from the send bar (before it is sent). */
    override fun removeFile(key: Int) { loose?.remove(key) }
    override fun toggleImage(key: Int) { loose?.toggleImage(key) }
}
