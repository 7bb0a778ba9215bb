package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.audit.AuditDestinations
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.core.sync.SyncStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Feeds the audit log from the session, sync and connection streams: recording
 * starts and stops, sync turns on and off, a pass completes with or without
 * trouble, and a provider is added, changes its key or goes.
 */
class AuditWatcher(
    private val scope: CoroutineScope,
    private val audit: AuditLog,
) {
    /**
     * Hosts of the stored connections, rewritten on each change and read by
     * the audit queue.
     */
    @Volatile
    private var hosts: Set<String> = emptySet()

    /** Capture, as the session describes it. */
    fun recording(snapshots: Flow<SessionSnapshot>) {
        scope.launch {
            var started: Long? = null
            snapshots.map { it.state }
                // Only a change of state kind counts as a new event.
                .distinctUntilChanged { a, b -> a::class == b::class }
                .collect { state ->
                    val now = System.currentTimeMillis()
                    val event = when (state) {
                        is RecordingState.Recording -> {
                            // Only the first Recording after a stop sets the start, so Recording,
                            // Paused, Recording keeps the earlier time and the duration includes
                            // pauses.
                            if (started == null) started = now
                            AuditRecords.microphone("capture_on", "meeting:${state.meetingId}", emptyMap())
                        }

                        is RecordingState.Paused ->
                            AuditRecords.microphone("capture_paused", "meeting:${state.meetingId}", emptyMap())

                        is RecordingState.Done -> {
                            // The duration runs from that start, so a start at 1000 ms and a stop
                            // at 61000 ms give "60000"; with no start seen, no duration is added.
                            val dwell = duration(started, now)
                            started = null
                            AuditRecords.microphone("capture_off", "meeting:${state.meetingId}", dwell)
                        }

                        is RecordingState.Interrupted -> {
                            val dwell = duration(started, now)
                            started = null
                            AuditRecords.microphone(
                                "capture_interrupted",
                                "meeting:${state.meetingId}",
                                dwell + ("reason" to state.message),
                            )
                        }

                        is RecordingState.Failed -> {
                            // Failed clears the start without reporting a duration, so the next
                            // Recording begins a fresh one.
                            started = null
                            AuditRecords.microphone(
                                "capture_failed",
                                null,
                                mapOf("reason" to state.message),
                            )
                        }
                        else -> null
                    }
                    // Any other state records nothing.
                    event?.let { audit.record(it) }
                }
        }
    }

    /**
     * Sync, from two moments: it being turned on or off, and a pass that was
     * running finishing. Steps in between are not recorded.
     */
    fun sync(status: Flow<SyncStatus>) {
        scope.launch {
            var previous: SyncStatus? = null
            status.collect { next ->
                val before = previous
                previous = next
                // The first status is only a baseline, so the starting state of sync is never
                // recorded.
                if (before == null) return@collect

                if (before.enabled != next.enabled) {
                    audit.record(
                        AuditRecords.sync(if (next.enabled) "sync_on" else "sync_off", emptyMap()),
                    )
                }
                // A pass ends when syncing goes from true to false; its problem name is added only
                // when one is set.
                if (before.syncing && !next.syncing) {
                    val problem = next.problem
                    audit.record(
                        AuditRecords.sync(
                            "sync_pass",
                            listOfNotNull(problem?.let { "problem" to it.name }).toMap(),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Providers, by presence: added, removed, changed key, accepted a policy,
     * moved address.
     *
     * It also rewrites [hosts], which the audit queue reads.
     */
    fun connections(flow: Flow<List<StoredConnection>>) {
        (audit as? AuditQueue)?.hosts = { hosts }
        scope.launch {
            var previous: Map<Long, StoredConnection>? = null
            flow.collect { list ->
                hosts = list.mapNotNull { AuditDestinations.host(it.baseUrl) }.toSet()
                // Connections are matched by id; when two share an id, only the last one in the
                // list counts.
                val now = list.associateBy { it.id }
                val before = previous
                previous = now
                // The first list only sets the baseline, so connections already stored are not
                // reported as added, but hosts are still filled from it.
                if (before == null) return@collect

                (now.keys - before.keys).forEach {
                    audit.record(AuditRecords.connection("key_added", now.getValue(it)))
                }
                (before.keys - now.keys).forEach {
                    audit.record(AuditRecords.connection("key_removed", before.getValue(it)))
                }
                // One connection can produce several records in the same update, one for each
                // field that changed.
                now.values.filter { before.containsKey(it.id) }.forEach { current ->
                    val old = before.getValue(current.id)
                    if (old.secretRef != current.secretRef) {
                        audit.record(AuditRecords.connection("key_changed", current))
                    }
                    // Only a missing acceptance becoming set is recorded; clearing it records
                    // nothing.
                    if (old.consentAtEpochMs == null && current.consentAtEpochMs != null) {
                        audit.record(AuditRecords.connection("provider_accepted", current))
                    }
                    if (old.baseUrl != current.baseUrl) {
                        audit.record(AuditRecords.connection("address_changed", current))
                    }
                }
            }
        }
    }

    private fun duration(started: Long?, now: Long): Map<String, String> =
        started?.let { mapOf("duration_ms" to (now - it).toString()) } ?: emptyMap()
}
