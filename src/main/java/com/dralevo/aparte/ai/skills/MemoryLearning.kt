package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.RestoreMode
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.MarkdownMerge
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

// Asks the model to propose memory edits after a meeting, after a page note, and for two
// divergent copies of the memory.
class MemoryLearning(
    private val memory: UserMemory,
    private val meetings: MeetingRepository,
    private val assistant: AssistantRepository,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    // Injected so tests pin a timezone: days and times are read against when the meeting happened.
    private val format: TimeFormat,
    private val types: MeetingTypeSource = BuiltInTypes.source,
    // Resolves a folder's name; by default there is no folder.
    private val groupName: suspend (Long) -> String? = { null },
    // How long [run] waits for the meeting's summary.
    private val summaryWaitMs: Long = SUMMARY_WAIT_MS,
    // Source of page notes for [noted]; without it nothing is learned from notes.
    private val pages: PageRepository? = null,
    // The privacy wall every learning call goes through.
    private val guard: EgressGuard = EgressGuard(),
    // Records what the learning changed; off by default.
    private val audit: AuditLog = AuditLog.Off,
    // A folder's own memory text, sent along as a fact; by default there is none.
    private val folderMemory: suspend (Long) -> String? = { null },
) {

    // The same bookkeeping as the conversation's model calls.
    private val calls = LlmCall(egress, clock, guard, audit)

    // Learn from a page note the user saved. `before` is the body at entry; the saved body is
    // read back from the page store.
    suspend fun noted(pageId: Long, before: String): MemoryChange? {
        if (!learning()) return null
        val pages = pages ?: return null
        val page = pages.page(pageId) ?: return null
        val text = pages.text(pageId) ?: return null
        val added = NoteChange.added(before, text)
        // The gate: a renamed title or one nudged line is not a note about the user.
        if (added.length < 200) return null
        val target = target() ?: return null
        val provider = providers[target.connection.kind] ?: return null
        if (!target.connection.accepted) return null
        val facts = NoteFacts(
            title = page.title,
            // What the note is filed under is fact, not inference.
            folder = page.groupId?.let { groupName(it) },
            added = added.take(6000),
            text = text.take(6000),
            folderMemory = page.groupId?.let { folderMemory(it) },
        )
        val request = MemoryPrompt.noteRequest(target.model, memory.state.value.text, facts)
        val answer = try {
            // A page has no meeting id, so the egress entry names it by its title.
            complete(request, target, provider, null, page.title, "memory")
                ?.let(MemoryPrompt::parse)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown before the catch-all, so a cancelled caller stops instead
            // of quietly getting null.
            throw cause
        } catch (_: Exception) {
            null // a failed learning answer changes nothing
        }
        return answer?.takeIf(::learned)
    }

    // Learn from a finished meeting: the post-meeting outcome the user reviews.
    suspend fun run(meetingId: MeetingId): MemoryChange? {
        if (!learning()) return null
        val meeting = meetings.meeting(meetingId) ?: return null
        // Only finished or interrupted meetings are learned from. Other statuses return null.
        if (meeting.status != MeetingStatus.DONE &&
            meeting.status != MeetingStatus.INTERRUPTED
        ) return null
        // The summary usually lands some time after the meeting ends, so wait for it;
        // without one there is nothing to learn here.
        val summary = summary(meetingId) ?: return null
        return learn(meeting, facts(meeting, summary))
    }

    // Learn from a PREPARED meeting: the preparation the user wrote exists before anyone
    // opens the meeting, and is grounding the user saw and owns.
    suspend fun prepared(meetingId: MeetingId): MemoryChange? {
        if (!learning()) return null
        val meeting = meetings.meeting(meetingId) ?: return null
        // A meeting must be planned and carry non-blank prep, otherwise there is nothing the user
        // wrote to learn from.
        if (!meeting.planned || meeting.prep.isNullOrBlank()) return null
        return learn(meeting, facts(meeting, summary = null))
    }

    // Learn from a finished meeting whose speaker just gained a name.
    suspend fun named(meetingId: MeetingId): MemoryChange? {
        if (!learning()) return null
        val meeting = meetings.meeting(meetingId) ?: return null
        if (meeting.status != MeetingStatus.DONE &&
            meeting.status != MeetingStatus.INTERRUPTED
        ) return null
        // Unlike run, this does not wait. The summary may be null, and learning still goes ahead
        // when a named speaker exists.
        val summary = stored(meetingId)
        val facts = facts(meeting, summary)
        // No named speaker: nothing new to learn.
        if (facts.people.isEmpty()) return null
        return learn(meeting, facts)
    }

    // Merge two divergent copies of the memory. When the older copy adds nothing to the newer
    // one there is nothing to ask.
    suspend fun merge(conflict: MemoryConflict): MemoryChange? {
        if (!learning()) return null
        // If merging the older copy into the newer one leaves the newer text unchanged, the older
        // copy adds nothing, and no model call is made.
        if (MarkdownMerge.union(conflict.newer, conflict.older) == conflict.newer) return null
        val target = target() ?: return null
        val provider = providers[target.connection.kind] ?: return null
        if (!target.connection.accepted) return null
        val request = MemoryMergePrompt.request(target.model, memory.state.value.text, conflict)
        val answer = try {
            // A merge belongs to no meeting, so the entry carries only the localized merge title.
            complete(request, target, provider, null, title = mergeTitle, skillId = "memory-merge")
                ?.let(MemoryPrompt::parse)
        } catch (cause: CancellationException) {
            // Cancellation must propagate here too, ahead of the catch-all.
            throw cause
        } catch (_: Exception) {
            null // a failed merge answer changes nothing
        }
        return answer?.takeIf(::learned)
    }

    // The commit path all learnings share: write, then record the change and the lines it touched.
    private fun learned(answer: MemoryChange): Boolean {
        // Read before memory.learn writes, so the recorded diff spans exactly this change.
        val before = memory.state.value.text
        // The audit entry is written only when the memory accepts the change. A rejected answer
        // leaves no record and returns false, so takeIf yields null.
        return memory.learn(answer.memory, answer.change).also { accepted ->
            if (accepted) {
                AiActions.record(
                    audit, "memory_learned", answer.change,
                    mapOf("change" to answer.change) +
                        AiActions.diff(before, answer.memory),
                    "memory",
                )
            }
        }
    }

    // Off (the master switch) and paused (learning) both stop here: the model is not asked either.
    private fun learning(): Boolean {
        val state = memory.state.value
        // An unloaded memory also blocks learning, so nothing is proposed against text that has
        // not been read yet.
        return state.loaded && state.enabled && state.learning
    }

    private suspend fun learn(meeting: Meeting, facts: MeetingFacts): MemoryChange? {
        val target = target() ?: return null              // no connected model -> no learning
        val provider = providers[target.connection.kind] ?: return null
        if (!target.connection.accepted) return null      // must send context + memory to the provider
        return try {
            ask(meeting, facts, target, provider)
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation is never turned into "nothing learned".
            throw cause
        } catch (_: Exception) {
            null // a failed learning answer changes nothing
        }?.takeIf(::learned)
    }

    // Waits up to [summaryWaitMs] for the meeting's finished summary; null if none arrives.
    private suspend fun summary(meetingId: MeetingId): String? =
        withTimeoutOrNull(summaryWaitMs) {
            // This suspends until some emission holds a DONE summary. The same filter then picks
            // that message again. On timeout the whole block yields null.
            assistant.observeMessages(meetingId).first { messages ->
                messages.lastOrNull { it.skillId == "summary" && it.status == AssistantStatus.DONE } != null
            }.lastOrNull { it.skillId == "summary" && it.status == AssistantStatus.DONE }
                ?.text
                ?.takeIf { it.isNotBlank() }
        }

    // The summary already stored for the meeting, without waiting.
    private suspend fun stored(meetingId: MeetingId): String? =
        assistant.observeMessages(meetingId).first()
            .lastOrNull { it.skillId == "summary" && it.status == AssistantStatus.DONE }
            ?.text
            ?.takeIf { it.isNotBlank() }

    // Facts about a meeting that may be read long after it happened: every date is written out
    // against the meeting's own start time, never relative to today.
    private suspend fun facts(meeting: Meeting, summary: String?): MeetingFacts {
        val started = meeting.startedAtEpochMs
        val local = MeetingTime.local(started, format.timeZone)
        return MeetingFacts(
            title = MeetingTime.title(meeting.title, started, format),
            weekday = local.dayOfWeek.name.lowercase(),
            date = format.dayMonth(started),
            time = format.clock(started),
            minutes = meeting.durationMs?.let { it / MINUTE_MS },
            type = meeting.typeId?.let { types.type(it).name },
            group = meeting.groupId?.let { groupName(it) },
            context = meeting.context,
            prep = meeting.prep,
            summary = summary,
            planned = meeting.planned,
            // Only speakers with a name are listed.
            people = meetings.speakers(meeting.id.value).mapNotNull { it.name },
            folderMemory = meeting.groupId?.let { folderMemory(it) },
        )
    }

    private suspend fun ask(
        meeting: Meeting,
        facts: MeetingFacts,
        target: ModelTarget,
        provider: LlmProvider,
    ): MemoryChange? {
        val request = MemoryPrompt.request(target.model, memory.state.value.text, facts)
        // The characters of context and prep sent along are recorded in the egress entry.
        val contextChars = (listOfNotNull(meeting.context, meeting.prep)
            .sumOf { it.length }.toLong()).takeIf { it > 0 }
        val answer = complete(
            request, target, provider,
            meetingId = meeting.id, title = facts.title,
            skillId = "memory", contextChars = contextChars,
        )
        return answer?.let(MemoryPrompt::parse)
    }

    // Collects one learning answer through the shared, egress-logged streaming call.
    private suspend fun complete(
        request: LlmRequest,
        target: ModelTarget,
        provider: LlmProvider,
        meetingId: MeetingId?,
        title: String?,
        skillId: String,
        contextChars: Long? = null,
    ): String? {
        // The completed answer; it stays null if the stream never completes.
        var output: String? = null
        calls.stream(
            provider, target, request,
            EgressTag(meetingId, title.orEmpty(), skillId, contextChars),
            restore = RestoreMode.USER_TERMS,
        ) { if (it is LlmEvent.Completed) output = it.content }
        return output
    }

    private suspend fun target(): ModelTarget? {
        // This local shadows the repository field of the same name for the rest of the function.
        val connections = connections.connections()
        return ModelSettings.resolve(
            connections,
            ModelSettings.options(connections),
            ModelChoice.parse(settings.get("model.default")),
        )?.target
    }

    companion object {
        /**
         * 180_000 ms is three minutes.
         */
        const val SUMMARY_WAIT_MS = 180_000L
        private const val MINUTE_MS = 60_000L
        /**
         * This is a getter, so the title is localized on each access, not fixed when the class
         * loads.
         */
        private val mergeTitle get() = localized("Memória entre aparelhos", "Memory across devices")
    }
}
