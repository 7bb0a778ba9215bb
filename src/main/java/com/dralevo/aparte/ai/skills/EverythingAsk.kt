package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.ai.llm.TokenEstimate
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.analytics.AiFeature
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.EgressLog

import java.util.concurrent.CancellationException

/**
 * Answers a question across all saved notes, using the given passages as
 * grounding.
 *
 * [chat] adds multi-round retrieval on top: the model may request further
 * searches before answering. [ask] is the single-shot form.
 */
class EverythingAsk(
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    /** The user's memory, read at the moment of the call; see [UserMemory]. */
    private val memory: () -> String? = { null },
    /** Egress gate handed to every call. */
    private val guard: EgressGuard = EgressGuard(),
    /** Audit record of sent requests; off by default. */
    private val audit: AuditLog = AuditLog.Off,
    /** Folder memory, read at the moment of the call; joined with [memory] in [chat]. */
    private val folders: suspend () -> String? = { null },
    /** Analytics sink for the calls. */
    private val analytics: Analytics = NoOpAnalytics,
) {
    // Both ask and chat are logged under the general chat feature.
    private val calls = LlmCall(egress, clock, analytics = analytics, feature = AiFeature.GENERAL_CHAT, guard = guard, audit = audit)

    /**
     * Answers [question] over [passages]. Sends nothing for a target that isn't
     * accepted and fails when the request would not fit [target]'s window.
     *
     * [context], when given, is passed into the prompt. [id] and [title] tag
     * the egress entry.
     */
    suspend fun ask(
        target: ModelTarget,
        question: String,
        passages: List<Passage>,
        history: List<DocTurn> = emptyList(),
        context: String? = null,
        attached: List<ChatFile> = emptyList(),
        id: String = "ask-everything",
        title: String = EverythingPrompt.TITLE,
    ): EverythingAnswer {
        if (!target.connection.accepted) return EverythingAnswer.Failed(DocStrings.NOT_ACCEPTED)
        val provider = providers[target.connection.kind] ?: return EverythingAnswer.Failed(EngineStrings.NO_PROVIDER)

        val memoryBlock = UserMemory.block(memory())
        val output = SmallModel.output(1_200, target)
        // This request, built without files, exists to measure the chars already used.
        // ChatFiles.room sizes the space left for attachments from it. The request is rebuilt only
        // when some file fits.
        val bare = EverythingPrompt.request(target.model, question, passages, history, context, memoryBlock, maxOutputTokens = output)
        val files = ChatFiles.parts(
            attached,
            ChatFiles.room(target, bare.charsSent, output),
            NoteFiles.reads(target.connection),
        )
        val request = if (files.empty) bare else
            EverythingPrompt.request(target.model, question, passages, history, context, memoryBlock, files, maxOutputTokens = output)

        val grounding = TokenEstimate.tokens(request.charsSent) + request.attachments.sumOf { NoteFiles.tokens(it) }
        // Multiplied before dividing so integer division keeps precision. For example, with an
        // 8,000-token window the limit is 6,400. Grounding of 5,000 plus 1,200 output fits, while
        // 5,300 plus 1,200 does not.
        if (grounding + request.maxOutputTokens > target.contextTokens * FIT / 100) {
            return EverythingAnswer.Failed(SmallModel.tooLong(target, DocStrings.TOO_LONG))
        }

        var text: String? = null
        var error: String? = null
        try {
            // contextChars records only the memory length. attachments is null rather than 0 when
            // no file was included.
            val tag = EgressTag(
                null, title = title, skillId = id,
                contextChars = memoryBlock?.length?.toLong(),
                files = files.count.takeIf { it > 0 },
            )
            calls.stream(provider, target, request, tag = tag) { e ->
                when (e) {
                    is LlmEvent.Completed -> text = e.content
                    is LlmEvent.Refused -> error = EngineStrings.refused(e.reason)
                    is LlmEvent.Failed -> error = EngineStrings.error(e.error)
                    is LlmEvent.TextDelta -> Unit
                }
            }
        } catch (c: CancellationException) {
            // Coroutine cancellation must be rethrown before the catch-all below. Otherwise a
            // cancelled call would be swallowed and reported as a network error.
            throw c
        } catch (t: Exception) {
            error = EngineStrings.NETWORK
        }
        // An error wins even if a Completed event also set the text.
        error?.let { return EverythingAnswer.Failed(it) }

        // A missing or whitespace-only reply counts as empty.
        val content = text?.trim().orEmpty()
        if (content.isEmpty()) return EverythingAnswer.Failed(DocStrings.EMPTY)
        // The file notice, when there is one, leads the answer.
        val reply = EverythingPrompt.clean(content).let { body ->
            files.notice?.let { "$it $body" } ?: body
        }
        // Citations are read from the uncleaned content, bounded by the number of passages
        // supplied.
        return EverythingAnswer.Answered(reply, EverythingPrompt.cited(content, passages.size))
    }

    // ── Multi-round retrieval ────────────────────────────────────────────────

    /**
     * Runs one user turn: grounds on [passages] and lets the model request
     * further searches, run by [runner], for up to three rounds before it
     * answers. Each round's results continue the passage numbering and are
     * appended to the request as an assistant/user message pair. Every send
     * is checked against [target]'s window.
     */
    suspend fun chat(
        target: ModelTarget,
        question: String,
        passages: List<Passage>,
        history: List<DocTurn>,
        context: String?,
        attached: List<ChatFile>,
        runner: QueryRunner,
        /** When `false`, neither the user's memory nor folder memory is included. */
        useMemory: Boolean = true,
    ): EverythingResult {
        if (!target.connection.accepted) return EverythingResult.Failed(DocStrings.NOT_ACCEPTED)
        val provider = providers[target.connection.kind]
            ?: return EverythingResult.Failed(EngineStrings.NO_PROVIDER)

        // When useMemory is false, the answer reports that neither kind of memory was used.
        val generalMemory = if (useMemory) UserMemory.block(memory()) else null
        val folderMemory = if (useMemory) folders() else null
        val memoryBlock = FolderMemoryContext.join(generalMemory, folderMemory)
        val output = SmallModel.output(2_500, target)
        fun build(files: FilesPart) = EverythingPrompt.request(
            target.model, question, passages, history, context, memoryBlock, files, GeneralChatPrompt.SYSTEM, output,
        )
        val bare = build(FilesPart())
        val files = ChatFiles.parts(
            attached,
            ChatFiles.room(target, bare.charsSent, output),
            NoteFiles.reads(target.connection),
        )
        var request = if (files.empty) bare else build(files)

        val searches = mutableListOf<QueryResult>()
        // With 5 initial passages, the first search round numbers its results from 6. Each later
        // round starts after all passages sent so far.
        var sent = passages.size // grounding numbering continues across rounds
        var sends = 0

        while (true) {
            val grounding = TokenEstimate.tokens(request.charsSent) +
                request.attachments.sumOf { NoteFiles.tokens(it) }
            // The request grows by one message pair every round, so the fit is rechecked before
            // each send, not only the first.
            if (grounding + request.maxOutputTokens > target.contextTokens * FIT / 100) {
                return EverythingResult.Failed(SmallModel.tooLong(target, DocStrings.TOO_LONG))
            }
            val tag = EgressTag(
                null, title = GeneralChatPrompt.TITLE, skillId = "general-chat",
                contextChars = memoryBlock?.length?.toLong(),
                files = files.count.takeIf { it > 0 },
            )
            sends++
            when (val s = send(provider, target, request, tag)) {
                is Sent.Error -> return EverythingResult.Failed(s.error)
                is Sent.Text -> {
                    // The reply is split into answer prose and any search requests. The prose
                    // alone becomes the answer.
                    val (prose, calls) = QueryText.extract(s.text)
                    // Only the first three sends may run a search; a later
                    // reply is taken as the answer.
                    if (calls.isEmpty() || sends > 3) {
                        val body = EverythingPrompt.clean(prose)
                        // The raw reply was non-empty, but it may have held only search requests,
                        // leaving nothing once cleaned.
                        if (body.isEmpty()) return EverythingResult.Failed(DocStrings.EMPTY)
                        return EverythingResult.Chat(
                            ChatAnswer(
                                reply = files.notice?.let { "$it $body" } ?: body,
                                cited = EverythingPrompt.cited(prose, sent),
                                steps = searches,
                                sends = sends,
                                memory = generalMemory != null,
                                folders = folderMemory != null,
                            )
                        )
                    }
                    val round = runner.run(calls, sent + 1)
                    searches += round.results
                    sent += round.passages.size
                    val results = GeneralChatPrompt.results(round)
                    // Added on the third round, so the fourth send is the last one. Its reply is
                    // taken as the answer even if it asks for more searches.
                    val closing = if (sends >= 3) "\n\n" + GeneralChatPrompt.LAST else ""
                    // The model's raw reply, search requests included, goes back as the assistant
                    // turn and the results as the user turn. This lets the next send see what it
                    // asked for.
                    request = request.copy(
                        messages = request.messages +
                            LlmMessage(Role.ASSISTANT, listOf(ContentPart(s.text))) +
                            LlmMessage(Role.USER, listOf(ContentPart(results + closing))),
                    )
                }
            }
        }
    }

    /** One streamed call; the trimmed reply or an error message. Cancellation
     *  propagates. */
    private suspend fun send(
        provider: LlmProvider,
        target: ModelTarget,
        request: LlmRequest,
        tag: EgressTag,
    ): Sent {
        var text: String? = null
        var error: String? = null
        try {
            calls.stream(provider, target, request, tag = tag) { e ->
                when (e) {
                    is LlmEvent.Completed -> text = e.content
                    is LlmEvent.Refused -> error = EngineStrings.refused(e.reason)
                    is LlmEvent.Failed -> error = EngineStrings.error(e.error)
                    is LlmEvent.TextDelta -> Unit
                }
            }
        } catch (c: CancellationException) {
            // Rethrown before the catch-all so cancellation propagates instead of becoming a
            // network error.
            throw c
        } catch (t: Exception) {
            error = EngineStrings.NETWORK
        }
        error?.let { return Sent.Error(it) }
        val content = text?.trim().orEmpty()
        // Both callers treat an empty reply as a failure, so it is reported here as an error.
        return if (content.isEmpty()) Sent.Error(DocStrings.EMPTY) else Sent.Text(content)
    }

    private sealed interface Sent {
        data class Text(val text: String) : Sent
        data class Error(val error: String) : Sent
    }

    private companion object {
        /** Percentage of the model's context window a request may fill. */
        const val FIT = 80
    }
}
