package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.storage.SettingsStore
import kotlin.io.encoding.Base64

/**
 * The sync orchestrator.
 */
public class SyncEngine(private val settings: SettingsStore) : SyncControl {
    private var session: CloudSession? = null
    private var fresh = false
    private var refetching = false

    private suspend fun failed(
        cloud: CloudSync,
        outcome: CloudOutcome,
    ) {
        // FAILED / LOCKED / NO_KEY drop the session so the next sync opens a new one.
        if (outcome == CloudOutcome.FAILED || outcome == CloudOutcome.LOCKED || outcome == CloudOutcome.NO_KEY) {
            session = null
            cloud.close()
        }
        publish(problem(outcome))
    }

    private suspend fun open(cloud: CloudSync): CloudSession {
        // Stored state and schema are reread only after failed() clears the session.
        session?.let { return it }
        var state: ByteArray? = null
        settings.get("sync.state")?.let { base64 ->
            state = runCatching { Base64.decode(base64) }.getOrNull()
        }
        // True also when the stored state fails to decode.
        fresh = state == null
        // A stored schema below 1 forces a full refetch without the saved state.
        val stored = settings.get("sync.schema")
        // A missing or non-numeric stored value counts as 1, so only an explicit value below 1
        // triggers a refetch.
        val schema = stored?.toLongOrNull() ?: 1L
        refetching = schema < 1L
        val opened = cloud.open(if (refetching) null else state)
        session = opened
        // Stamp the current schema unless a full refetch is under way.
        if (!refetching && stored != "1") {
            settings.set("sync.schema", "1")
        }
        return opened
    }
}
