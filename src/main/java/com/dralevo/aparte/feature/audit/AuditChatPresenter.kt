/*
 * Keeps an audit chat conversation in a StateFlow of AuditChatState and streams answers from
 * AuditChat into it. refresh loads the model options and turns the saved chat connection and model
 * into a picker index. choose and setShare write their choice back to the queue settings, and
 * choose then calls refresh so the picker follows what was saved. send takes a snapshot of the
 * draft, history and attachments, clears them, then collects chat events into a streaming buffer
 * until a finished turn is appended. clear cancels the running send job and drops all turns.
 */
package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.ai.skills.AuditChat
import com.dralevo.aparte.ai.skills.AuditChatEvent
import com.dralevo.aparte.ai.skills.AuditChatTurn
import com.dralevo.aparte.ai.skills.LlmCall
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.ChatShare
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Sits at index 0 of the picker's values, where it stands for no fixed model.
 */
const val AUTOMATIC_VALUE = "automatic"

/** Holds the chat conversation and drives the model picker. */
class AuditChatPresenter(
    private val chat: AuditChat,
    private val queue: AuditQueue,
    private val scope: CoroutineScope,
    private val analytics: Analytics = NoOpAnalytics,
) {
    /**
     * A new chat starts at the share level saved in settings.
     */
    private val _state = MutableStateFlow(AuditChatState(share = queue.settings.value.chatShare))
    val state: StateFlow<AuditChatState> = _state.asStateFlow()

    /** The options available for the picker, kept aligned with the menu labels. */
    private var choices: List<ModelOption> = emptyList()

    /**
     * Holds the collecting job from the latest send, so that clear can cancel it.
     */
    private var job: Job? = null

    /** Loads the model options and the current model. */
    fun refresh() {
        scope.launch {
            // If loading the options fails, the list is empty and the picker shows only the
            // automatic entry.
            choices = runCatching { chat.options() }.getOrDefault(emptyList())
            val settings = queue.settings.value
            // The index is shifted by one because the automatic entry comes first. If the saved
            // pair matches choices[2], selected is 3. If nothing matches, -1 becomes 0.
            val selected = choices.indexOfFirst {
                it.choice.connectionId == settings.chatConnection &&
                    it.choice.modelId == settings.chatModel
            }.let { if (it < 0) 0 else it + 1 }
            // If the model lookup fails, the model shown is null.
            val model = runCatching { chat.model() }.getOrNull()
            _state.update {
                it.copy(
                    model = model,
                    options = listOf(AuditStrings.CHAT_AUTOMATIC) + choices.map { o -> o.label },
                    values = listOf(AUTOMATIC_VALUE) +
                        choices.map { o -> LlmCall.model(o.target) },
                    selected = selected,
                    share = settings.chatShare,
                )
            }
        }
    }

    fun setDraft(text: String) = _state.update { it.copy(draft = text) }

    /** Selects the model for the next turn. Index 0 is the automatic default. */
    fun choose(index: Int) {
        // This reverses refresh's shift, so index 3 picks choices[2]. An out-of-range index also
        // yields null, which saves both fields as null.
        val picked = choices.getOrNull(index - 1) // -1 → null → automatic
        scope.launch {
            queue.update {
                it.copy(chatConnection = picked?.choice?.connectionId, chatModel = picked?.choice?.modelId)
            }
            // Reloads so that selected reflects the settings just written.
            refresh()
        }
    }

    /** Changes the share level for future turns and remembers it for the next chat. */
    fun setShare(share: ChatShare) {
        // The state changes at once; the saved setting is written asynchronously.
        _state.update { it.copy(share = share) }
        scope.launch { queue.update { it.copy(chatShare = share) } }
    }

    /** Attaches an entry to the next question only. Duplicates are ignored. */
    fun attach(id: Long) = _state.update {
        if (id in it.attached) it else it.copy(attached = it.attached + id)
    }

    fun detach(id: Long) = _state.update { it.copy(attached = it.attached - id) }

    /** Starts a fresh conversation. */
    fun clear() {
        job?.cancel()
        _state.update { it.copy(turns = emptyList(), streaming = null, attached = emptyList()) }
    }

    fun send() {
        val current = _state.value
        if (!current.canSend) return
        val question = current.draft.trim()
        // Failed turns carry an error message as their answer, so they are left out of the history
        // sent to the model.
        val history = current.turns.filterNot { it.failed }.map { AuditChatTurn(it.question, it.answer) }
        // Attached ids reach the model only at the ATTACHED level; in every case they are cleared
        // below.
        val shared = if (current.share == ChatShare.ATTACHED) current.attached else emptyList()
        // streaming becomes "" rather than null to mark a reply in progress. Draft and attachments
        // are cleared so they belong to this question only.
        _state.update { it.copy(draft = "", streaming = "", attached = emptyList()) }
        job = scope.launch {
            // Delta text goes only to streaming. The turn's answer comes from Done or Failed, and
            // stays empty if neither arrives.
            var turn = ChatTurnView(question = question, answer = "", attached = shared)
            chat.ask(question, history, shared).collect { event ->
                when (event) {
                    is AuditChatEvent.Delta -> _state.update { it.copy(streaming = (it.streaming ?: "") + event.text) }
                    is AuditChatEvent.Done -> turn = turn.copy(
                        answer = event.answer,
                        cited = titles(event.cited),
                        lines = event.lines,
                    )
                    is AuditChatEvent.Failed -> {
                        analytics.track(AnalyticsEvent.AppError(ErrorArea.CHAT, ErrorKind.UNEXPECTED))
                        turn = turn.copy(answer = event.message, failed = true)
                    }
                }
            }
            // This runs only after the flow completes. A cancellation from clear skips it, so the
            // turns that clear emptied stay empty.
            _state.update { it.copy(turns = it.turns + turn, streaming = null) }
        }
    }

    /** Resolves cited ids to their display titles. */
    private suspend fun titles(ids: List<Long>): List<ChatCitation> {
        // With no store, every id keeps an empty title.
        val store = queue.store.value ?: return ids.map { ChatCitation(it, "") }
        return ids.map { id ->
            val entry = runCatching { store.entry(id) }.getOrNull()
            // A failed or missing entry lookup also gives an empty title.
            ChatCitation(id, entry?.let(::entryTitle).orEmpty())
        }
    }
}
