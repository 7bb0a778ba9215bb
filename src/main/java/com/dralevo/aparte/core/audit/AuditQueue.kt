package com.dralevo.aparte.core.audit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The process-wide, non-blocking front door over [AuditStore].
 *
 * Two rules in this file are load-bearing:
 *
 * 1. **The queue never blocks a call site.** Every producer in the app funnels
 *    through one [Channel]; a single consumer task drains it serially into the
 *    store. So a spike that fills the channel is *dropped* -- counted, never
 *    queued behind.
 *
 * 2. **The drop is itself audited.** A send against a full channel only bumps a
 *    counter, and the drain task appends a `dropped` row once the consumer
 *    resumes.
 *
 * Rows buffered in [EarlyAudit] before [start] are drained in first.
 */
public class AuditQueue(
    private val scope: CoroutineScope,
    private val capacity: Int = CAPACITY,
    private val purgeEveryMs: Long = PURGE_EVERY_MS,
) : AuditLog {
    private sealed interface Op {
        /** A record to persist, already past the gate. */
        data class Write(val event: AuditEvent) : Op

        /** A drain barrier. Completes once everything offered before it is written. */
        data class Flush(val done: CompletableDeferred<Unit>) : Op
    }

    private val channel = Channel<Op>(capacity)

    /**
     * Records dropped for want of room in the channel.
     *
     * The send drops rather than suspending the caller, so a runaway producer
     * loses rows instead of blocking anyone.
     */
    private val dropped = MutableStateFlow(0)

    private val _settings = MutableStateFlow(AuditSettings())
    public val settings: StateFlow<AuditSettings> = _settings.asStateFlow()

    private val _store = MutableStateFlow<AuditStore?>(null)
    public val store: StateFlow<AuditStore?> = _store.asStateFlow()

    /**
     * The known hosts, settable after construction. Read only while
     * `blockUnknown` is on; a throw counts as no known hosts.
     */
    public var hosts: () -> Set<String> = { emptySet() }

    /**
     * Held across the read-modify-write in [update]. The read and the persist are
     * two suspending calls, and without this two interleaved updates both read the
     * same baseline and the second persist erases the first.
     */
    private val updates = Mutex()

    override fun record(event: AuditEvent) {
        if (!_settings.value.records(event.category)) return

        // trySend fails when all [capacity] slots are taken (or the channel is closed), and that
        // record counts as dropped.
        if (channel.trySend(Op.Write(event)).isFailure) {
            // Not audited inline -- that would be allocating more work on the very
            // path that ran out of room. The drain task reports it instead.
            dropped.update { it + 1 }
        }
    }

    override fun records(category: AuditCategory): Boolean = _settings.value.records(category)

    override fun allows(host: String): Boolean {
        // Held outside the lock, for the same reason [record] never blocks: this is
        // a call on a caller's path and anything it waits for is a block on the
        // audit. Reading `_settings.value` is a read, not take-modify-write, so it
        // needs no exclusion.
        if (!_settings.value.blockUnknown) return true
        val allowed = runCatching { hosts() }.getOrDefault(emptySet())
        return AuditDestinations.allowed(host, allowed)
    }

    /**
     * Attach the store, drain what was buffered early, load the settings, and start
     * the retention tick and the writer.
     *
     * Idempotent.
     */
    public fun start(store: AuditStore) {
        if (_store.value != null) return
        _store.value = store
        // These go into the channel before the writer is launched, so any beyond [capacity] are
        // counted as dropped.
        EarlyAudit.drain().forEach { record(it) }

        scope.launch {
            // Loaded before the drain loop starts, so buffered writes are checked against the
            // stored settings, not the defaults [record] gated them with.
            _settings.value = runCatching { store.settings() }.getOrDefault(AuditSettings())
            // Sweep the log every [purgeEveryMs] with the current settings.
            launch {
                while (true) {
                    // A failed purge is swallowed so the loop keeps running. The first sweep runs
                    // right at start, before any delay.
                    runCatching { store.purge(_settings.value) }
                    delay(purgeEveryMs)
                }
            }

            // A single consumer handles ops in order, so a Flush completes only after every Write
            // queued ahead of it.
            for (op in channel) {
                when (op) {
                    is Op.Write -> write(store, op.event)
                    is Op.Flush -> op.done.complete(Unit)
                }
            }
        }
    }

    /** Wait for everything recorded before this call to be written. */
    public suspend fun flush() {
        // Without a store nothing drains the channel, so a Flush would wait forever.
        if (_store.value == null) return
        val done = CompletableDeferred<Unit>()
        // Unlike [record], this suspends while the channel is full rather than dropping the
        // barrier.
        channel.send(Op.Flush(done))
        done.await()
    }

    /**
     * Change settings, persist them, audit what changed, and purge at once when
     * retention shrinks.
     */
    public suspend fun update(change: (AuditSettings) -> AuditSettings) {
        updates.withLock { apply(change) }
    }

    private suspend fun apply(change: (AuditSettings) -> AuditSettings) {
        val before = _settings.value
        val after = change(before)
        // An unchanged result persists nothing and writes no audit row.
        if (after == before) return
        _settings.value = after

        // With no store attached, the change takes effect in memory only and is neither saved nor
        // audited.
        val store = _store.value ?: return
        store.save(after)
        val changed = changes(before, after)
        if (changed.isNotEmpty()) {
            // Always on, so that even capture-off leaves "the log changed" behind.
            val audit =
                AuditEvent(
                    category = AuditCategory.AUDIT,
                    action = ACTION_SETTINGS,
                    summary = "settings",
                    detail = changed,
                )
            // Written under the incoming values, not the outgoing ones.
            val stamped = after.copy(enabled = true, off = emptySet())
            // Stamped with capture on and nothing switched off, so the AUDIT category is recorded
            // even when the new settings disable logging.
            store.write(audit, stamped)
        }
        // Only a shrinking limit can leave rows that break the new retention, so growth needs no
        // purge.
        if (after.contentDays < before.contentDays ||
            after.metadataDays < before.metadataDays ||
            after.limitBytes < before.limitBytes
        ) {
            store.purge(after)
        }
    }

    private suspend fun write(store: AuditStore, event: AuditEvent) {
        val settings = _settings.value
        // The gate is checked again because settings may have changed between [record] and this
        // write.
        if (settings.records(event.category)) runCatching { store.write(event, settings) }

        val pending = dropped.value
        if (pending <= 0) return
        // Subtract what was read rather than reset to zero, so drops counted between the read and
        // this update survive for the next write. With 3 read and 2 more dropped meanwhile, the
        // counter is left at 2.
        dropped.update { it - pending }
        runCatching {
            store.write(
                AuditEvent(
                    category = AuditCategory.AUDIT,
                    action = "dropped",
                    summary = "queue",
                    detail = mapOf("count" to pending.toString()),
                ),
                settings,
            )
        }
    }

    private fun changes(before: AuditSettings, after: AuditSettings): Map<String, String> =
        buildMap {
            if (before.enabled != after.enabled) put("enabled", after.enabled.toString())
            if (before.off != after.off) put("off", after.off.joinToString(",") { it.key })
            if (before.aiContent != after.aiContent) put("ai_content", after.aiContent.key)
            if (before.networkContent != after.networkContent) put("network_content", after.networkContent.key)
            if (before.contentDays != after.contentDays) put("content_days", after.contentDays.toString())
            if (before.metadataDays != after.metadataDays) put("metadata_days", after.metadataDays.toString())
            if (before.limitBytes != after.limitBytes) put("limit_bytes", after.limitBytes.toString())
            if (before.blockUnknown != after.blockUnknown) put("block_unknown", after.blockUnknown.toString())
            if (before.chatShare != after.chatShare) put("chat_share", after.chatShare.key)
            // A null model is recorded as an empty string.
            if (before.chatModel != after.chatModel) put("chat_model", after.chatModel ?: "")
        }

    public companion object {
        public const val CAPACITY: Int = 2048

        /** One hour. */
        public const val PURGE_EVERY_MS: Long = 60L * 60L * 1000L

        public const val ACTION_SETTINGS: String = "settings"
    }
}
