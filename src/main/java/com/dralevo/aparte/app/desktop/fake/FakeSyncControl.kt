package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.sync.SyncControl
import com.dralevo.aparte.core.sync.SyncProblem
import com.dralevo.aparte.core.sync.SyncStatus
import kotlinx.coroutines.flow.MutableStateFlow

// a sync control for screenshots: every call changes the status at once and nothing real runs.
class FakeSyncControl(
    private val clock: WallClock,
) : SyncControl {
    /**
     * the synced time is read once, at construction, not per shot.
     */
    override val status =
        MutableStateFlow(
            SyncStatus(
                supported = true,
                enabled = true,
                // a cloud that was already synced a couple of minutes before the shot.
                lastEpochMs = clock.epochMillis() - SYNCED_AGO_MS,
            ),
        )

    // enrolls at once: there is no enroll call to wait behind.
    override suspend fun enable(): SyncProblem? {
        // a successful enable also stamps a fresh sync time.
        status.value = status.value.copy(enabled = true, lastEpochMs = clock.epochMillis())
        return null
    }

    override suspend fun disable() {
        // disabling keeps lastEpochMs as it was.
        status.value = status.value.copy(enabled = false)
    }

    override suspend fun deleteCloudCopy(): SyncProblem? {
        // the whole status is replaced, so every field but supported falls back to the SyncStatus
        // defaults.
        status.value = SyncStatus(supported = true)
        return null
    }

    override suspend fun stop() {}

    override fun request() {
        status.value = status.value.copy(lastEpochMs = clock.epochMillis())
    }

    companion object {
        // two minutes ago.
        const val SYNCED_AGO_MS = 2L * 60L * 1000L
    }
}
