package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.InjectionRules
import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.ai.privacy.PrivateNumbers
import com.dralevo.aparte.ai.privacy.RestoreMode
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.FolderMemory
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.inTreeOrder
import com.dralevo.aparte.core.storage.privateNumbers
import com.dralevo.aparte.core.storage.SettingsStore
import java.util.concurrent.CancellationException

/**
 * The background routine that keeps folder memories current: only folders whose sources changed since the memory was
 * last written are recompiled, and only once the chosen cloud connection is accepted.
 *
 * One sweep costs a few cloud calls at most ([MAX_PER_PASS]): a folder recompiles only when its source hash differs from
 * the one the memory was written from, and a failed folder is remembered and not retried within [MIN_INTERVAL_MS].
 *
 * This pipeline owns the learning prompt, its parse, and the memory+audit commit: [FolderSources] reads each folder's
 * sources, and the optional [MemorySplit] runs over the memories after the sweep.
 */
class FolderMemoryLearning(
    private val store: FolderMemoryRepository,
    private val groups: MeetingGroupRepository,
    private val sources: FolderSources,
    private val memory: UserMemory,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val enabled: () -> Boolean = { true },
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
    /** Run over all folder memories after each sweep when set. */
    private val split: MemorySplit? = null,
) {
    private val calls = LlmCall(egress, clock, guard, audit)
    // This map exists only in this instance, so failure cooldowns are lost when a new instance is
    // made.
    private val failed = mutableMapOf<Long, Long>() // groupId → the instant it last failed; cleared on the next answer

    /** Folder-memory learning runs only when enabled and the user memory is loaded, enabled and learning. */
    fun active(): Boolean = enabled() && memory.state.value.let { it.loaded && it.enabled && it.learning }

    /** One sweep; returns how many folders were sent for compiling. */
    suspend fun pass(): Int {
        if (!active()) return 0
        val target = target() ?: return 0
        val provider = providers[target.connection.kind] ?: return 0
        // Checked after the provider lookup. An unaccepted connection sends nothing.
        if (!target.connection.accepted) return 0
        val all = groups.groups()
        if (all.isEmpty()) return 0

        val folderSources = sources.pass(all)
        val memories = store.all().associateBy { it.groupId }.toMutableMap()
        // Folders with the largest second value are visited first, so they get the sweep's limited
        // budget before the others.
        val order = all.inTreeOrder().sortedByDescending { it.second }.map { it.first }
        var compiled = 0

        for (group in order) {
            if (compiled >= MAX_PER_PASS) break
            val now = clock.epochMillis()
            val current = memories[group.id]
            // Gets the map as updated so far in this sweep, so later folders see memories written
            // earlier in the same sweep.
            val snapshot = folderSources.snapshot(group, memories)

            if (current == null && snapshot.items < MIN_ITEMS) continue // sub-threshold and nothing to update
            if (current?.sourceHash == snapshot.hash) continue // the sources didn't change since it was written
            // A memory with a source hash that was written less than MIN_INTERVAL_MS ago is
            // skipped. A null source hash bypasses this cooldown, and record() audits that case as
            // a request to generate again.
            if (current?.let { it.sourceHash != null && now - it.updatedAt < MIN_INTERVAL_MS } == true) continue

            val failedAt = failed[group.id]
            if (failedAt != null && now - failedAt < MIN_INTERVAL_MS) continue // a broken source isn't retried every sweep

            // Counted before the call, so a failed call still uses up part of the MAX_PER_PASS
            // budget.
            compiled++
            // The folder's private-numbers setting applies for the duration of the call.
            val privates = all.privateNumbers(group.id)
            val answer = PrivateNumbers.within(privates) { ask(target, provider, snapshot, current) }
            if (answer == null) {
                // Uses the instant taken before the call, so the cooldown runs from when the
                // attempt started.
                failed[group.id] = now
                continue
            }
            failed.remove(group.id)
            when (answer) {
                // Bump the stored source hash so this source set isn't re-sent over the cloud anymore.
                is FolderAnswer.Unchanged -> {
                    store.touch(group.id, snapshot.hash)
                    // Keeps the local map in step with the store so the split step sees the new
                    // hash. With no existing memory, nothing is added.
                    if (current != null) memories[group.id] = current.copy(sourceHash = snapshot.hash)
                }
                is FolderAnswer.Changed -> {
                    // The compiled memory is cloud output entering durable storage; clean it before saving.
                    val fixed = clean(answer.memory)
                    val changeNote = clean(answer.summary)
                    // A reply that cleans down to empty is not stored. The source hash stays old,
                    // so those sources are sent again on a later sweep.
                    if (fixed.isNotEmpty()) {
                        if (store.save(group.id, fixed, changeNote,
                                snapshot.hash, answer.change, now)) {
                            record(snapshot, current, fixed, answer.change)
                        }
                        // Reloads from the store whether or not save reported a change. Only a
                        // reported change is audited.
                        store.memory(group.id)?.let { memories[group.id] = it }
                    }
                }
            }
        }

        // Hands all folder memories to the optional split step after the sweep.
        split?.run(folderSources, memories.values.toList(), target, provider)
        return compiled
    }

    /** Audits a folder memory update with its folder, change, reason, item count and text diff. */
    private fun record(snapshot: FolderSnapshot, previous: FolderMemory?, compiled: String, change: String) {
        val reason = when {
            previous == null -> REASON_FIRST
            previous.sourceHash == null -> REASON_AGAIN
            else -> REASON_CHANGED
        }
        AiActions.record(audit, "folder_memory_updated", "${snapshot.path}: $change",
            mapOf("folder" to snapshot.path, "change" to change, "reason" to reason,
                "items" to snapshot.items.toString()) + AiActions.diff(previous?.text ?: "", compiled),
            FolderSource.of(snapshot.groupId))
    }

    // Strips hidden injection text from cloud output, trims it and masks private data.
    private fun clean(text: String): String =
        PrivateData.mask(InjectionRules.stripHidden(text).first.trim())

    // ——— one folder, one call —————————————————————————————————————————

    /** Sends the compile prompt and parses the reply; null on any failure (no saved memory). */
    private suspend fun ask(target: ModelTarget, provider: LlmProvider, snapshot: FolderSnapshot,
        current: FolderMemory?): FolderAnswer? {
        val generalText = memory.forPrompt()
        val request = FolderMemoryPrompt.request(target.model, snapshot.path, current?.text, generalText, snapshot.text, Language.current)
        // The character count covers only the general memory text, not the folder sources.
        val tag = EgressTag(null, snapshot.path, "folder-memory", memoryChars = generalText?.length?.toLong(),
            source = FolderSource.of(snapshot.groupId))
        return try {
            complete(provider, target, request, tag)?.let { FolderMemoryPrompt.parse(it, current?.text) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun complete(provider: LlmProvider, target: ModelTarget, request: LlmRequest,
        tag: EgressTag): String? {
        // Keeps the content of the completed event as the reply.
        var response: String? = null
        // If no Completed event arrives, the reply stays null and the folder counts as failed.
        calls.stream(provider, target, request, tag, restore = RestoreMode.USER_TERMS) { if (it is LlmEvent.Completed) response = it.content }
        return response
    }

    private suspend fun target(): ModelTarget? {
        val connections = connections.connections()
        return ModelSettings.resolve(connections, ModelSettings.options(connections),
            ModelChoice.parse(settings.get("model.default")))?.target
    }

    companion object {
        /**
         * These are getters, so each read localizes with the language current at that moment.
         */
        private val REASON_FIRST get() = localized("Primeira memória da pasta", "The folder's first memory")
        private val REASON_CHANGED get() = localized("O conteúdo da pasta mudou", "The folder's content changed")
        private val REASON_AGAIN get() = localized("Pedido para gerar de novo", "Asked to generate again")

        const val MIN_ITEMS = 2 // below this a folder gets no first memory
        const val MAX_PER_PASS = 5 // bounds network use in one sweep
        /**
         * 10 × 60,000 = 600,000 ms, which is ten minutes.
         */
        const val MIN_INTERVAL_MS = 10 * 60_000L // a fresh memory or a failed folder is left alone at least this long
    }
}
