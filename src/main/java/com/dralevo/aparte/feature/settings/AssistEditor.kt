package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.ChatFiles
import com.dralevo.aparte.ai.skills.DocAnswer
import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.DocRequest
import com.dralevo.aparte.ai.skills.DocTurn
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelMenu
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.ui.assistant.AttachStrings
import com.dralevo.aparte.ui.assistant.ChatAttachments
import com.dralevo.aparte.ui.designsystem.copyText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the assistant sheet: the conversation, the model picker,
 * the attachments and the undo history.
 */
class AssistEditor(
    private val assist: DocAssist,
    connections: ConnectionRepository,
    settings: SettingsStore,
    private val scope: CoroutineScope,
    /** File layer for attachments; null disables them. */
    files: LocalFiles? = null,
    reader: FileReader = FileReader(),
    private val analytics: Analytics = NoOpAnalytics,
    /** Writes copied text to the clipboard. */
    private val clipboard: (String) -> Unit = ::copyText,
) {
    internal val _state = MutableStateFlow(AssistUiState())
    val state: StateFlow<AssistUiState> = _state.asStateFlow()

    /** Null without a file layer; otherwise the shared chat attachment tray. */
    private val attachments = files?.let { ChatAttachments(it, reader, scope) }

    /** Files already sent in this sheet. */
    private var sentFiles: List<ChatFile> = emptyList()

    private var session: AssistSession? = null
    /**
     * Each pair holds the text to restore and the output this sheet wrote, which the draft must
     * still equal for undo.
     */
    private var undo: List<Pair<String, String>> = emptyList()
    private var job: Job? = null
    /**
     * Entry ids; close never resets this, so ids stay unique across openings of the sheet.
     */
    private var next = 0

    /** Fallback model from the latest menu; selected when the sheet opens or closes. */
    internal var fallback: ModelChoice? = null

    init {
        scope.launch {
            // Collects the model menu into the editor: stores the fallback and refreshes the offered
            // models, keeping the current selection where the menu allows.
            ModelMenu.observe(connections, settings).collect { value ->
                // Stored first so the next open or close resets to the newest fallback.
                fallback = value.fallback
                // The menu decides whether the current selection survives.
                _state.update { st -> st.copy(models = value.options, model = value.keep(st.model)) }
            }
        }
        attachments?.let { tray ->
            scope.launch { tray.state.collect { a -> _state.update { it.copy(attached = a) } } }
        }
    }

    /** The attach button: the shared native picker (documents + images). */
    fun attach() {
        // Attaching is ignored while the sheet is closed.
        if (_state.value.open) attachments?.pick()
    }

    /** A drop batch landed on the sheet surface. */
    fun dropFiles(paths: List<String>): Boolean =
        _state.value.open && attachments?.add(paths) == true

    fun removeFile(key: Int) {
        attachments?.remove(key)
    }

    fun toggleImage(key: Int) {
        attachments?.toggleImage(key)
    }

    /** Writes a demo of [template] with the selected model and hands it to [done] (null when the
     *  run failed). Returns false when no offered option matches the current model. */
    fun demo(name: String, template: String, done: (String?) -> Unit): Boolean {
        val s = _state.value
        val m = s.models.find { it.choice == s.model } ?: return false
        scope.launch { done(assist.templateDemo(m.target, name, template)) }
        return true
    }

    fun open(session: AssistSession) {
        // Closing first cancels any running turn and clears undo, attachments and sent files, so
        // no state from an earlier session leaks into this one.
        close()
        this.session = session
        _state.update {
            // A fresh state keeps only the offered models; the selection goes back to the
            // fallback.
            AssistUiState(open = true, models = it.models, model = fallback,
                canAttach = attachments != null)
        }
    }

    fun close() {
        job?.cancel()
        job = null
        session = null
        undo = emptyList()
        attachments?.clear()
        sentFiles = emptyList()
        _state.update { AssistUiState(models = it.models, model = fallback) }
    }

    /** The segmented Create/Edit switch flipped. */
    fun setMode(mode: EditorMode) =
        _state.update { it.copy(mode = mode) }

    fun type(text: String) = _state.update { it.copy(input = text) }

    fun choose(choice: ModelChoice) {
        _state.update { s ->
            // Only a choice the menu currently offers is taken.
            if (s.models.any { it.choice == choice }) s.copy(model = choice) else s
        }
    }

    /**
     * The hosting field reported the committed draft: undo stays available
     * only while it still equals the last output this sheet wrote.
     */
    fun track(draft: String) {
        _state.update { it.copy(canUndo = undo.lastOrNull()?.second == draft) }
    }

    fun send() {
        val session = this.session ?: return
        val s = _state.value
        if (!s.canSend) return
        val option = s.models.find { it.choice == s.model } ?: return
        val targetId = option.target
        // Snapshot the chosen files, then clear the tray.
        val chosen = attachments?.chosen() ?: emptyList()
        attachments?.clear()
        // Blank input becomes a request naming the file count, so a files-only turn still has a
        // prompt.
        val prompt = s.input.trim().ifEmpty { AttachStrings.request(chosen.size) }
        // Matched against files sent earlier, before this batch is added to them.
        val sent = ChatFiles.chosen(prompt, chosen, sentFiles)
        sentFiles = sentFiles + chosen
        val id = next++
        val turns = DocTurn.recent(s.entries.mapNotNull { e ->
            e.reply?.let { DocTurn(e.request, it) }
        })
        val placeholder = ChatEntry(id, prompt, model = option.name,
            files = chosen.map { it.name })
        // Show the pending turn and clear the composer.
        _state.update { it.copy(input = "", entries = it.entries + placeholder, busy = true, attached = emptyList()) }
        job = scope.launch {
            val before = session.draft()
            val request = DocRequest(session.kind, session.title, before, prompt, session.limit,
                history = turns, skills = session.skills, attached = sent)
            // A rewritten document goes straight into the draft and can be undone.
            val entry = when (val answer = assist.ask(targetId, request, session.check)) {
                is DocAnswer.Changed -> {
                    session.apply(answer.document)
                    undo = undo + (before to answer.document)
                    placeholder.copy(reply = answer.reply, changed = true)
                }
                is DocAnswer.Reply -> placeholder.copy(reply = answer.reply)
                is DocAnswer.Invalid -> placeholder.copy(reply = answer.reply, problems = answer.problems)
                is DocAnswer.Failed -> placeholder.copy(error = answer.error)
            }
            // The reply is matched by id, so entries added or changed meanwhile keep their place.
            _state.update { s2 ->
                s2.copy(
                    entries = s2.entries.map { if (it.id == id) entry else it },
                    busy = false,
                    canUndo = undo.lastOrNull()?.second == session.draft(),
                )
            }
        }
    }

    /** Cancels the in-flight turn and marks unanswered entries as cancelled. */
    fun stop() {
        if (!_state.value.busy) return
        job?.cancel()
        job = null
        _state.update { s ->
            s.copy(
                busy = false,
                entries = s.entries.map { if (it.reply == null && it.error == null) it.copy(error = EngineStrings.CANCELLED) else it },
            )
        }
    }

    /** The per-entry Copy action. */
    fun copy(id: Int) {
        _state.value.entries.find { it.id == id }?.let { copySelection(it.message) }
    }

    /** Copies non-blank text to the clipboard. */
    fun copySelection(text: String) {
        if (text.isNotBlank()) clipboard(text)
    }

    fun undo() {
        val s = session ?: return
        val entry = undo.lastOrNull() ?: return
        // Only undo while the draft still holds this sheet's last output.
        if (s.draft() != entry.second) return
        // Popped before applying, so a repeated call cannot restore the same entry twice.
        undo = undo.dropLast(1)
        s.apply(entry.first)
        // Undo stays available only if the previous output equals the restored text; with
        // (a,b),(b,c) and draft c, undo applies b and leaves (a,b), so it can continue.
        _state.update { it.copy(canUndo = undo.lastOrNull()?.second == entry.first) }
    }

}
