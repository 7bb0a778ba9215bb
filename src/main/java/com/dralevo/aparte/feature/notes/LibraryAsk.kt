package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.privacy.PrivateNumbers
import com.dralevo.aparte.ai.skills.AppCommandCall
import com.dralevo.aparte.ai.skills.AppCommandResult
import com.dralevo.aparte.ai.skills.AppCommandRunner
import com.dralevo.aparte.ai.skills.AppCommandText
import com.dralevo.aparte.ai.skills.ChatEdits
import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.DocTurn
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.ai.skills.EverythingResult
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ai.skills.NotePrompt
import com.dralevo.aparte.ai.skills.Passage
import com.dralevo.aparte.ai.skills.QueryCall
import com.dralevo.aparte.ai.skills.QueryRound
import com.dralevo.aparte.ai.skills.QueryRunner
import com.dralevo.aparte.ai.skills.SearchTerms
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.PrivateNumberScope
import java.util.concurrent.CancellationException

/**
 * Chat with the whole library: searches every page, marks answers that touch
 * private pages or meetings, and runs the commands a reply carries.
 */
class LibraryAsk(
    private val everything: EverythingAsk,
    private val search: EverythingSearch,
    private val wallClock: WallClock,
    private val format: TimeFormat,
    private val commands: AppCommandRunner?,
    private val edits: ChatEdits?,
    private val terms: SearchTerms?,
    private val privacy: PrivateNumberScope = PrivateNumberScope.None,
    private val analytics: Analytics = NoOpAnalytics,
) {

    fun failed() {
        analytics.track(AnalyticsEvent.AppError(ErrorArea.CHAT, ErrorKind.UNEXPECTED))
    }

    /**
     * The user-written capability guide — null when commands are off
     * or the document is blank, so an empty guide never rides the prompt.
     */
    val guide: String?
        get() = commands?.guide?.takeIf { it.isNotBlank() }

    /**
     * Ask one model across every page. Hits from private pages or meetings are
     * marked before they reach the model, also for results a later query pulls in.
     */
    suspend fun chat(
        entry: NoteChatEntry,
        option: ModelOption,
        request: String,
        history: List<DocTurn>,
        /** Reference files attached to this chat. */
        files: List<ChatFile>,
        queries: LibraryQueries?,
        useMemory: Boolean,
    ): NoteChatEntry {
        // Extra search vocabulary from the model; empty when unavailable.
        val extra = terms(option, request)
        // Mutable because each later search round appends its hits here. Citation numbers index
        // this whole list, the seed first and later rounds after it.
        val found = search.find(request, extra = extra).toMutableList()
        // The seed is marked before any of it is built into the prompt, so the mark is in place
        // when the model first sees private text.
        PrivateNumbers.mark(`private`(found))
        // Passages are numbered from 1, matching the 1-based citation numbers the model returns.
        val seed = found.mapIndexed {
            index, line -> Passage(index + 1, line.label, line.context)
        }
        val base = listOfNotNull(
            NotePrompt.context(wallClock.epochMillis(), format.timeZone),
            guide,
            catalog(),
        ).joinToString("\n\n")
        // Further search rounds, held to the room the model has left.
        val room = NotePrompt.room(
            contextTokens = option.target.contextTokens,
            used = base.length + request.length,
        )
        val runner = object : QueryRunner {
            override suspend fun run(calls: List<QueryCall>, next: Int): QueryRound {
                // Without a query source every extra round comes back empty, and nothing is added
                // to the list.
                val pass = queries?.run(calls, next, room)
                    ?: LibraryRound(QueryRound(emptyList()), emptyList())
                // Each round is marked before its hits join the list, so pages pulled in by a
                // later query are marked like the seed.
                PrivateNumbers.mark(`private`(pass.found))
                found.addAll(pass.found)
                return pass.round
            }
        }
        return when (
            val answer = everything.chat(
                option.target, request, seed, history, base, files, runner, useMemory,
            )
        ) {
            is EverythingResult.Chat -> {
                val chat = answer.answer
                // A citation n maps to found[n - 1], so citation 3 is the third hit overall.
                // Numbers outside the list are dropped.
                val cited = chat.cited.mapNotNull { n ->
                    found.getOrNull(n.toInt() - 1)?.let {
                        NoteCitation(label = it.label, quote = it.text, source = it.source)
                    }
                }
                // The confirmation lists the searches and tools in the order they
                // happened, and ends in the guard line.
                val used = listOf(
                    ChatStrings.searched(seed.size),
                ) + chat.steps.map { it.label }
                val sent = buildList {
                    add(ChatStrings.SENT_QUESTION)
                    // The line is added whenever a vocabulary source exists, even if it returned
                    // no words.
                    if (terms != null) add(ChatStrings.SENT_TERMS)
                    if (seed.isNotEmpty()) add(ChatStrings.sentPassages(seed.size))
                    if (guide != null) add(ChatStrings.SENT_GUIDE)
                    addAll(chat.steps.map { it.sent })
                    if (files.isNotEmpty()) {
                        add(ChatStrings.sentFiles(files.map { it.name }))
                    }
                    if (chat.memory) add(ChatStrings.SENT_MEMORY)
                    if (chat.folders) add(ChatStrings.SENT_FOLDERS)
                    add(ChatStrings.SENT_GUARD)
                }
                entry.copy(
                    reply = chat.reply,
                    citations = cited,
                    steps = used,
                    sent = sent,
                    // The vocabulary call counts as one more send.
                    sends = chat.sends + if (terms != null) 1 else 0,
                )
            }
            is EverythingResult.Failed -> entry.copy(error = answer.error)
        }
    }

    /**
     * Did any hit come from a private page or a private meeting?
     */
    suspend fun `private`(found: List<Found>): Boolean = found.any { item ->
        when (val source = item.source) {
            is FoundSource.Line -> privacy.page(source.pageId)
            is FoundSource.Moment -> privacy.meeting(source.meetingId)
            is FoundSource.Template -> false
        }
    }

    /**
     * Ask the model for extra words to search under. A missing or failing
     * vocabulary source yields nothing, so the search runs as before.
     */
    suspend fun terms(option: ModelOption, request: String): List<String> =
        try {
            terms?.terms(option.target, request).orEmpty()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * The editor's capability catalog, or null when edits are off or the
     * catalog could not be read.
     */
    suspend fun catalog(): String? {
        val source = edits ?: return null
        return try {
            source.catalog()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            failed()
            null
        }
    }

    /**
     * Recognize this reply's commands, run them and capture their confirmations.
     * A failure becomes a failed confirmation row, never a crash. [keep] receives
     * each result's undo closure together with its row index.
     */
    suspend fun runCommands(
        entry: NoteChatEntry,
        option: ModelOption,
        keep: (index: Int, undo: suspend () -> Unit) -> Unit,
    ): NoteChatEntry {
        val reply = entry.reply ?: return entry
        // With neither the runner nor the editor there is nothing to run, so the reply stays as
        // written.
        if (commands == null && edits == null) return entry
        val detected = AppCommandText.extract(reply)
        // A reply with no commands at all is returned unchanged.
        if (detected.calls.isEmpty() && detected.unknown.isEmpty()) return entry
        // One error event is tracked for each unrecognized command.
        repeat(detected.unknown.size) {
            analytics.track(AnalyticsEvent.AppError(ErrorArea.CHAT, ErrorKind.UNKNOWN_COMMAND))
        }
        // Call rows come first and unknown-command rows after them, so a call's index here is also
        // its row index in actions.
        val results = detected.calls.mapIndexed { index, call ->
            action(run(call, option)) { undo -> keep(index, undo) }
        }
        val actions = results +
            detected.unknown.map { NoteAction(label = NoteStrings.unknownCommand(it), failed = true) }
        return entry.copy(
            // An action-only reply has no text; its rows read as the reply instead.
            reply = detected.text.ifBlank { actions.joinToString(" ") { it.label } },
            actions = actions,
        )
    }

    /** Run the tapped candidate of a choice row. */
    suspend fun choose(
        action: NoteAction,
        index: Int,
        option: ModelOption?,
        keep: (undo: suspend () -> Unit) -> Unit,
    ): NoteAction {
        // A row that already has a pick returns unchanged, so a second tap never runs a command
        // twice. An index outside the choices does the same.
        if (action.picked != null) return action
        val pick = action.choices.getOrNull(index) ?: return action
        val taken = this.action(run(pick.call, option), keep)
        // The taken row keeps its choices and question and records the pick, so it still shows
        // what was offered.
        return taken.copy(choices = action.choices, picked = index, question = action.question)
    }

    private fun action(result: AppCommandResult, keep: (suspend () -> Unit) -> Unit): NoteAction =
        when (result) {
            is AppCommandResult.Done -> {
                // An undo closure is handed on only when the command succeeded and supplied one.
                result.undo?.let(keep)
                NoteAction(label = result.label, undoable = result.undo != null)
            }
            is AppCommandResult.Failed -> NoteAction(label = result.message, failed = true)
            is AppCommandResult.Choose -> NoteAction(
                label = result.question,
                choices = result.options,
                question = result.question,
            )
        }

    /**
     * Run one command: the editor takes the calls it handles when a model is
     * chosen, the command runner the rest. A thrown error becomes a failed
     * result, never a crash.
     */
    private suspend fun run(call: AppCommandCall, option: ModelOption?): AppCommandResult {
        // The editor is used only when a model is chosen. With a null option, even calls the
        // editor handles go to the command runner.
        val editor = edits?.takeIf { it.handles(call) }?.takeIf { option != null }
        val result = try {
            if (editor != null && option != null) {
                editor.run(option.target, call)
            } else if (commands == null) {
                AppCommandResult.Failed(NoteStrings.COMMAND_FAILED)
            } else {
                commands.run(call)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            AppCommandResult.Failed(NoteStrings.COMMAND_FAILED)
        }
        // Only failures from the command path are tracked here. Results from the editor are not
        // tracked.
        if (editor == null && result is AppCommandResult.Failed) failed()
        return result
    }
}
