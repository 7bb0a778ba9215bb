/*
 * Runs one model call for each of two provider kinds against a local test server, and checks that
 * the call is metered, redacted and audited under one trace. Each pass builds a fresh in-memory
 * audit store and a queue started on its own scope. LlmCall streams through that kind's audited
 * HTTP provider, and the queue is flushed before the store is read. The same provider then asks a
 * server that refuses the key for its models, so the audit log must hold both the 200 and the 401
 * exchange.
 */
package com.dralevo.aparte.ai.skills

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.ai.llm.anthropic.AuditedAnthropicHttp
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.AiStatus
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.AuditStore
import com.dralevo.aparte.core.audit.db.AuditDatabase
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import localai.LocalAiServer

class LlmCallTest {
    @Test
    fun `a call meters its egress and leaves its AI and network records under one trace`() = runBlocking {
        // Each kind gets its own scope, store and queue, so the single() checks below only ever
        // see that kind's records.
        for (kind in listOf(ProviderKind.OPENAI_COMPATIBLE, ProviderKind.ANTHROPIC)) {
            val scope = CoroutineScope(Dispatchers.IO)
            // A SQLite URL with no file name opens an in-memory database, so nothing carries over
            // from the previous pass.
            val audit = AuditStore(JdbcSqliteDriver("jdbc:sqlite:", Properties(), AuditDatabase.Schema), Dispatchers.IO) { 1L }
            val queue = AuditQueue(scope).also { it.start(audit) }
            AiWorld().use { world ->
                val target = world.connect(kind)
                val meeting = world.meeting()
                // Each provider with its audited HTTP client, as the desktop module builds them.
                val provider = if (kind == ProviderKind.ANTHROPIC) AuditedAnthropicHttp.provider(world.secrets, queue)
                else OpenAiCompatibleProvider(world.secrets, retryDelayMs = 0, audit = queue)
                // A long repeated system text and one user message holding one email address; the
                // checks below expect one EMAIL redaction and an answer equal to the message text.
                val request = LlmRequest(AiWorld.MODEL, "Answer. ".repeat(4000), listOf(LlmMessage(Role.USER, listOf(ContentPart("Write to ana@example.com about the budget")))), 200)
                var answer = ""
                // Only the Completed event sets the answer; every other streamed event is ignored.
                LlmCall(world.store, world.clock, EgressGuard(), queue).stream(provider, target, request, EgressTag(meeting, "Weekly", "ask")) {
                    if (it is LlmEvent.Completed) answer = it.content
                }
                // The queue writes on its scope, so it is flushed before the audit store is read.
                queue.flush()

                assertEquals("Write to ana@example.com about the budget", answer, kind.name)
                val egress = world.store.observeMeeting(meeting).first().single()
                assertEquals("ask", egress.skillId)
                assertEquals("EMAIL=1", egress.redactions)
                assertEquals(6L, egress.outputTokens)
                val ai = audit.aiSince(0).single()
                assertEquals(AiStatus.COMPLETED, ai.status)
                assertEquals(mapOf("EMAIL" to 1), ai.redactions)
                assertEquals(meeting.value, ai.meetingId)
                val http = audit.httpSince(0).single()
                // The AI record and the HTTP record must carry the same trace, which is the link
                // between them the test is named for.
                assertEquals(ai.entry.trace, http.entry.trace, kind.name)
                assertEquals(200, http.status)
                // A refused key's answer is recorded too, as a key check in Settings meets it.
                LocalAiServer(keys = setOf("other")).use { refusing ->
                    runCatching { provider.models(target.connection.copy(baseUrl = target.connection.baseUrl!!.replace("${world.server.port}", "${refusing.port}"))) }
                }
                queue.flush()
                // The call's 200 and the refused key's 401 must both be in the log.
                assertEquals(setOf(200, 401), audit.httpSince(0).map { it.status }.toSet(), kind.name)
            }
            // Cancels the scope the queue ran on once the world is closed.
            scope.cancel()
        }
    }
}
