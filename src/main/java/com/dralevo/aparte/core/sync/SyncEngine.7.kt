package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.storage.SettingsStore
import kotlin.io.encoding.Base64

class SyncEngine(
    private val settings: SettingsStore,
) : SyncControl {

    private var session: CloudSession? = null

    /** Names of server records parked during this session. */
    private val held = mutableSetOf<String>()

    private var progress = 0

    /** Set while a refetch is pending; cleared once the next state is stored. */
    private var refetching = false

    /**
     * Volatile, so a stop written on one thread is seen by others.
     */
    @Volatile
    private var stopped = false

    private suspend fun handle(cloud: CloudSync, event: CloudEvent) {
        // Once stopped, every later event is dropped, including new states.
        if (stopped) return
        when (event) {
            is CloudEvent.State -> {
                settings.set("sync.state", Base64.encode(event.data))
                // A stored state completes a pending refetch.
                if (refetching) {
                    settings.set("sync.schema", "1")
                    refetching = false
                }
            }

            is CloudEvent.Saved -> withDb { saved(event) }

            is CloudEvent.Fetched -> {
                // Parents before children even when the server sends otherwise.
                var inheritedParents = false
                // sortedBy on a Boolean puts false first, so parent types lead, and because the
                // sort is stable, server order is kept within each group.
                for (record in event.records.sortedBy { RecordType.of(it.type) !in PARENTS }) {
                    // Each record is received on its own.
                    var received = Received.REFUSED
                    // Stays REFUSED if the block never assigns it.
                    isolated { received = receive(record, lenient = false) }
                    if (received == Received.APPLIED &&
                        RecordType.of(record.type) in PARENTS) {
                        inheritedParents = true
                    }
                }
                for (name in event.deleted) isolated { removeRemote(name) }
                // Parked records are retried only when this batch applied at least one parent.
                if (inheritedParents) unpark(lenient = false)
                notifyFolders()
            }

            is CloudEvent.Conflict -> {
                var received = Received.REFUSED
                isolated { received = receive(event.server, lenient = true) }
                when (received) {
                    Received.APPLIED -> progress++
                    Received.PARKED -> held += event.server.name
                    Received.REFUSED -> withDb { block(event.server.name) }
                }
                notifyFolders()
            }

            is CloudEvent.Failed -> {
                if (event.failure == CloudFailure.QUOTA) {
                    // Quota exhaustion stops the engine, but this failure is still recorded below.
                    stopped = true
                    publish(SyncProblem.QUOTA)
                }
                withDb { failed(event) }
                notifyFolders()
            }

            is CloudEvent.ZoneGone -> zoneGone(cloud, event.loss)

            is CloudEvent.AccountChanged -> {
                val stored = settings.get("sync.account")
                when {
                    event.user == null -> {
                        stopped = true
                        session = null
                        publish(SyncProblem.NO_ACCOUNT)
                    }
                    // With no stored account there is nothing to compare, so no change is handled.
                    stored == null -> Unit
                    stored == event.user -> Unit
                    else -> accountChanged(cloud)
                }
            }
        }
    }

}
