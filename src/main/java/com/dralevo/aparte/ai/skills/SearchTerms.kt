package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.EgressLog
import java.util.concurrent.CancellationException

/**
 * Expands a question into the words a keyword index can match, through the call pipeline.
 * Best-effort: any failure of the call (refusal, provider error, malformed answer) yields an
 * empty list; cancellation is rethrown.
 */
class SearchTerms(
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
) {
    private val calls = LlmCall(egress, clock, guard, audit = audit)

    /**
     * The question's terms, or emptyList when the connection is not accepted, has no provider,
     * or the call failed.
     */
    suspend fun terms(target: ModelTarget, question: String): List<String> {
        // Refused connections and kinds without a provider return before any request is built, so
        // no call is made.
        if (!target.connection.accepted) return emptyList()
        val provider = providers[target.connection.kind] ?: return emptyList()
        val request = SearchTermsPrompt.request(target.model, question)
        // Stays null if the stream ends without a Completed event, which yields an empty list.
        var content: String? = null
        try {
            val tag = EgressTag(null, title = SearchTermsPrompt.TITLE, skillId = SearchTermsPrompt.ID)
            calls.stream(provider, target, request, tag) { event ->
                if (event is LlmEvent.Completed) content = event.content
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the caller; the broad catch below would otherwise
            // swallow it as a failed call.
            throw e
        } catch (e: Exception) {
            return emptyList() // expansion never blocks the answer
        }
        // Both a missing answer and one that fails the schema (parse returns null) become an empty
        // list.
        return content?.let { SearchTermsPrompt.parse(it) }.orEmpty()
    }
}
