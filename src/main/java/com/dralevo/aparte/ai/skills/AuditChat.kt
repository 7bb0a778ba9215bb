package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.audit.AuditHidden
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.AuditStore
import com.dralevo.aparte.core.audit.ChatShare
import com.dralevo.aparte.core.audit.HttpCall
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.datetime.TimeZone

/**
 * Talks about the audit log. Answers through the audit chat override, else a local model when one
 * is set, else the default model. The capture backlog is flushed and a bounded slice of the last
 * 30 days' lines, plus any content this turn was explicitly given, travels in the request.
 */
class AuditChat(
    private val queue: AuditQueue,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val providers: Map<ProviderKind, LlmProvider>,
    egress: EgressLog,
    private val clock: WallClock,
    guard: EgressGuard = EgressGuard(),
    audit: AuditLog = AuditLog.Off,
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
) {
    private val calls = LlmCall(egress, clock, guard, audit)

    /** The model answers through right now, or null when none resolves. */
    suspend fun model(): AuditChatModel? =
        target()?.let { AuditChatModel(it.label, local(it.target.connection.baseUrl)) }

    /** Every selectable model, for the override picker. */
    suspend fun options(): List<ModelOption> = ModelSettings.options(connections.connections())

    /**
     * One reply to [question], after [history], with [attached] audit-line content given too.
     * Streams [AuditChatEvent.Part]s, then ends in one of [AuditChatEvent.Done] or
     * [AuditChatEvent.Failed]; the latter carries the reason shown to the user.
     */
    fun ask(
        question: String,
        history: List<AuditChatTurn> = emptyList(),
        attached: List<Long> = emptyList(),
    ): Flow<AuditChatEvent> = channelFlow {
        val store = queue.store.value
        val target = target()?.target
        // Checking for a provider here is what lets the later getValue call run without throwing.
        // Nothing is flushed when this fails.
        if (store == null || target == null || providers[target.connection.kind] == null) {
            send(AuditChatEvent.Failed(AuditChatStrings.NO_MODEL))
            return@channelFlow
        }
        // Ask about everything, not about what the last flush happened to leave in a batch.
        queue.flush()
        // This runs after the flush, so the window sees lines that were still queued.
        val context = context(store, question, attached)
        val request = LlmRequest(
            model = target.model,
            system = AuditChatPrompt.SYSTEM,
            messages = history.takeLast(HISTORY).flatMap {
                // Each past turn becomes a user/assistant pair, so at most 6 turns send 12
                // messages ahead of the new one.
                listOf(
                    LlmMessage(Role.USER, listOf(ContentPart(it.question))),
                    LlmMessage(Role.ASSISTANT, listOf(ContentPart(it.answer))),
                )
            } + LlmMessage(
                Role.USER,
                buildList {
                    // The order is the window, then attachments, then the question last.
                    add(ContentPart(context.text, kind = "query"))
                    for (content in context.attached) add(ContentPart(content, kind = "query"))
                    add(ContentPart("Question: $question", kind = "message"))
                },
            ),
            maxOutputTokens = 1500,
        )
        // charsIn counts only the window text and leaves out attachment content.
        val tag = EgressTag(
            null,
            title = AuditChatStrings.TITLE,
            skillId = "audit-chat",
            contextChars = context.text.length.toLong(),
            trigger = AiTrigger.USER,
        )
        var final: String? = null
        var reason: String? = null
        calls.stream(
            provider = providers.getValue(target.connection.kind),
            target = target,
            request = request,
            tag = tag,
        ) { event ->
            when (event) {
                is LlmEvent.TextDelta -> send(AuditChatEvent.Delta(event.text))
                is LlmEvent.Completed -> final = event.content
                is LlmEvent.Refused -> reason = event.reason ?: AuditChatStrings.REFUSED
                is LlmEvent.Failed -> reason = EngineStrings.error(event.error)
            }
        }
        // Only a Done event sets the answer. A stream that ends with neither Done nor Failed
        // reports REFUSED.
        val reply = final
        if (reply == null) send(AuditChatEvent.Failed(reason ?: AuditChatStrings.REFUSED))
        else send(
            AuditChatEvent.Done(
                answer = reply,
                cited = AuditChatPrompt.cited(reply, context.ids),
                lines = context.ids.size,
            ),
        )
    }

    /** Everything offered to the model: the prompt text, attached content and the ids it made visible. */
    class Context(val text: String, val attached: List<String>, val ids: Set<Long>)

    /**
     * The window placed in front of the model: the most relevant of the last 30 days' lines, then,
     * only under the widest setting, anything the user explicitly attached.
     */
    suspend fun context(
        store: AuditStore,
        question: String,
        attached: List<Long>,
    ): Context {
        /**
         * 86_400_000 is milliseconds per day, so the window starts 30 × 86_400_000 = 2_592_000_000
         * ms before now.
         */
        val since = clock.epochMillis() - DAYS * 86_400_000L
        /**
         * Hidden entries are dropped after the SCAN cap is applied, so fewer than 2000 lines can
         * remain. The header's total counts only the lines that remain.
         */
        val entries = store.entries(since, limit = SCAN).filterNot { AuditHidden.hidden(it) }
        val ai = store.aiSince(since).associateBy { it.entry.id }
        val http = store.httpSince(since).associateBy { it.entry.id }
        /**
         * Splitting keeps `_ : . -` inside a term, so "10:42" or "api.host.com" stays one word.
         * For "Why did sync fail at 10:42?" the terms are why, did, sync, fail and 10:42; "at" is
         * too short.
         */
        val terms = question.lowercase().split(Regex("[^\\p{L}\\p{N}_:.-]+"))
            .filter { it.length >= MIN_WORD }.toSet()
        val lines = entries.associate { it.id to line(it, ai[it.id], http[it.id]) }
        val selected = entries
            .withIndex()
            .sortedByDescending { indexed ->
                val line = lines.getValue(indexed.value.id).lowercase()
                // A score is how many distinct terms occur anywhere in the line, so "sync" also
                // matches "synced". With an empty or all-short question every score is 0, and the
                // stable sort keeps the store's order.
                terms.count { it in line }
            }
            .take(80)
            .map { it.value }
            // Present chronologically.
            .sortedBy { it.at }
        // Attached content is included only under the widest setting; under every other one the
        // model answers from the short lines it already had.
        val shown = mutableSetOf<Long>()
        val attachedContent = when (queue.settings.value.chatShare) {
            // Ids with no entry drop out. Each attachment is capped at 6000 characters.
            ChatShare.ATTACHED -> attached.mapNotNull { id ->
                attachment(store, id)?.let { content ->
                    shown += id
                    "Attached line [$id] content:\n${content.take(6000)}"
                }
            }
            else -> emptyList()
        }
        // Only what the prompt actually made visible may be cited.
        val ids = selected.map { it.id }.toSet() + shown
        /**
         * For example, "Audit log lines (80 of 1234 in the last 30 days):" followed by one line
         * per selected entry.
         */
        return Context(
            text = "Audit log lines (${selected.size} of ${entries.size} in the last $DAYS days):\n" +
                selected.joinToString("\n") { lines.getValue(it.id) },
            attached = attachedContent,
            ids = ids,
        )
    }

    /**
     * An attached line's own content: the stored bodies of an AI or network call, or the entry's
     * detail otherwise. Null when the entry does not exist.
     */
    private suspend fun attachment(store: AuditStore, id: Long): String? {
        // Null means the entry is missing. An entry whose call record or bodies are gone yields an
        // empty string instead.
        val entry = store.entry(id) ?: return null
        return when (entry.category) {
            // Parts whose body is missing are skipped rather than failing the attachment.
            AuditCategory.AI -> store.ai(id)?.let { call ->
                (call.parts.mapNotNull { part -> store.body(part.blob)?.let { "${part.kind.key}: $it" } } +
                    listOfNotNull(store.body(call.responseBlob)?.let { "response: $it" }))
                    .joinToString("\n\n")
            }
            AuditCategory.NETWORK -> store.http(id)?.let { call ->
                listOfNotNull(
                    store.body(call.requestBlob)?.let { "request: $it" },
                    store.body(call.responseBlob)?.let { "response: $it" },
                ).joinToString("\n\n")
            }
            else -> entry.detail.entries.joinToString("\n") { (key, value) -> "$key: $value" }
        }.orEmpty()
    }

    /**
     * A line's plain facts: its id in brackets, so an answer can cite it, the time in meeting
     * time, and everything else key=value.
     */
    private fun line(entry: AuditEntry, ai: AiCall?, http: HttpCall?): String {
        // The zone is read for every line. Padding turns hour 9, minute 5 into "09:05".
        val when_ = MeetingTime.local(entry.at, zone()).let {
            "${it.date} ${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}"
        }
        // An AI record wins over an HTTP record when both exist.
        val facts = when {
            ai != null -> listOfNotNull(
                "function=${ai.function}",
                ai.title.takeIf { it.isNotBlank() }?.let { "title=$it" },
                "trigger=${ai.trigger.key}",
                ai.setting?.let { "setting=$it" },
                "provider=${ai.provider}", "model=${ai.model}",
                "status=${ai.status.key}",
                "chars_sent=${ai.charsSent}",
                ai.inputTokens?.let { "input_tokens=$it" },
                ai.outputTokens?.let { "output_tokens=$it" },
                ai.costMicros?.let { "cost_usd=${it.toDouble() / 1_000_000}" },
                ai.redactions.takeIf { it.isNotEmpty() }?.let { "hidden=$it" },
                ai.injections.takeIf { it.isNotEmpty() }?.let { "neutralized=$it" },
                "pieces=${ai.parts.joinToString(",") { it.kind.key }}",
                entry.source?.let { "source=$it" },
            )
            // Some pieces are listed only when they apply: the attempt only on a retry, status and
            // error only when present.
            http != null -> listOfNotNull(
                "${http.method} ${http.host}${http.path}", "purpose=${http.purpose}",
                "direction=${http.direction.key}", http.status?.let { "status=$it" },
                http.error?.let { "error=$it" },
                "bytes_sent=${http.requestBytes}", "bytes_received=${http.responseBytes}",
                http.attempt.takeIf { it > 1 }?.let { "attempt=$it" },
            )
            else -> entry.detail.entries
                .map { (key, value) -> "$key=${value.replace('\n', ' ').take(DETAIL)}" } +
                listOfNotNull(entry.source?.let { "source=$it" })
        }
        val trace = entry.trace?.let { " trace=$it" } ?: ""
        // Example: "[42] <date> 09:05 · <category> · <action> · <summary> · key=value, ..." with "
        // trace=..." appended when set.
        return "[${entry.id}] $when_ · ${entry.category.key} · ${entry.action} · " +
            "${entry.summary} · ${facts.joinToString(", ")}$trace"
    }

    /** The chat model: the audit override, else a local connection, else the default model. */
    private suspend fun target(): ModelOption? {
        // The override applies only when both its connection and its model are set. Otherwise the
        // first local option is used, then "model.default".
        val connections = connections.connections()
        val options = ModelSettings.options(connections)
        val audit = queue.settings.value
        return ModelSettings.resolve(
            connections,
            options,
            audit.chatConnection?.let { connection -> audit.chatModel?.let { ModelChoice(connection, it) } },
            options.firstOrNull { local(it.target.connection.baseUrl) }?.choice,
            ModelChoice.parse(settings.get("model.default")),
        )
    }

    companion object {
        /** The recent window, and the ceiling on how much is scanned to pick from. */
        private const val DAYS = 30
        /**
         * This is the most entries read from the store before filtering and ranking.
         */
        private const val SCAN = 2000L
        private const val MIN_WORD = 3
        private const val MATCH = 1000
        /** Enough turns for a follow-up question; bounded so a long session cannot outgrow the request. */
        private const val HISTORY = 6
        /** Detail values are cut to this many characters so one verbose line cannot crowd the rest out. */
        private const val DETAIL = 200

        /** Whether [baseUrl] points at this machine or the local network. */
        fun local(baseUrl: String?): Boolean {
            val authority = baseUrl?.substringAfter("://")?.substringBefore('/') ?: return false
            val host = (if (authority.startsWith("[")) authority.substringBefore(']') + "]"
                else authority.substringBefore(':')).lowercase()
            return host == "localhost" || host == "127.0.0.1" || host == "::1" ||
                host == "[::1]" || host.endsWith(".local")
        }
    }
}
