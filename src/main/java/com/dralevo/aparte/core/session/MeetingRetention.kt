package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Default sweep interval. */
private const val HOUR_MS = 3_600_000L

/**
 * Applies the persisted retention period (stored under [PERIOD]) around the
 * pure [RetentionRule]: finds the meetings past their cutoff, deletes their
 * local copies, and sweeps periodically while an observing scope is alive.
 * [run] can also be called directly for a one-off sweep.
 */
class MeetingRetention(
    private val repository: MeetingRepository,
    private val settings: SettingsStore,
    private val wallClock: WallClock,
    /** Ids of meetings that are excluded from expiry. */
    private val keep: () -> Set<MeetingId> = { emptySet() },
    private val intervalMs: Long = HOUR_MS,
) {
    /** Emits the stored period, and again whenever it changes. */
    fun observe(): Flow<RetentionPeriod?> =
        settings
            .observe(PERIOD)
            .map(RetentionPeriod::fromKey)
            .distinctUntilChanged()

    suspend fun period(): RetentionPeriod? = RetentionPeriod.fromKey(settings.get(PERIOD))

    /** `null` stores no period, which disables sweeping. */
    suspend fun set(period: RetentionPeriod?) = settings.set(PERIOD, period?.key)

    /** The meetings past their cutoff, without deleting them. */
    suspend fun expired(period: RetentionPeriod): List<Meeting> {
        // Takes one snapshot of the meetings instead of staying subscribed.
        val meetings = repository.observeMeetings().first()
        // keep is evaluated on every call, so its latest set applies to each sweep.
        return RetentionRule.expired(meetings, period, wallClock.epochMillis(), keep())
    }

    /**
     * Deletes the local copy of every meeting past its cutoff and returns the
     * ids deleted. Returns an empty list when no period is set.
     */
    suspend fun run(): List<MeetingId> {
        val period = period() ?: return emptyList()
        // Deletes one meeting at a time; if a deletion throws, the rest are skipped and earlier
        // ones stay deleted.
        return expired(period).map { meeting ->
            repository.deleteLocalCopy(meeting.id)
            meeting.id
        }
    }

    /**
     * Sweeps once, then once per [intervalMs], for as long as [scope] is
     * alive. Starts over whenever the period changes; a `null` period stops
     * sweeping until a period is set again.
     */
    fun start(scope: CoroutineScope): Job =
        scope.launch {
            // collectLatest cancels the running sweep loop whenever a new period arrives, so a
            // change restarts it with an immediate sweep; a null emission only cancels, which
            // stops sweeping.
            observe().collectLatest { period ->
                if (period == null) return@collectLatest
                // This loop never exits by itself; it ends only when collectLatest or the scope
                // cancels it, typically while suspended in delay.
                while (true) {
                    // run re-reads the period from settings rather than using the emitted value.
                    run()
                    delay(intervalMs)
                }
            }
        }

    companion object {
        /** Settings key of the retention period. */
        const val PERIOD = "privacy.retention"
    }
}
