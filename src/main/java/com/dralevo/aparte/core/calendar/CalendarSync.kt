/*
 * Syncs each stored account's calendar list and its selected calendars' events from a
 * provider-specific CalendarSource into the repository and CalendarStore, either from a background
 * loop or on direct calls. The loop in start wakes on a timer or a conflated request signal and
 * calls syncAll, which walks the accounts one by one through the private sync. Each account pass
 * holds a shared mutex, refreshes calendars, replaces events inside a rolling window, purges
 * orphans and clears error state. Rate-limit waits and backoff live in per-uid maps, and progress
 * is published through status.
 */
package com.dralevo.aparte.core.calendar

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountActivity
import com.dralevo.aparte.core.accounts.AccountCalendar
import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.accounts.AccountException
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountPurpose
import com.dralevo.aparte.core.accounts.AccountRepository
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AccountState
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps each account's calendars and cached events fresh. Syncs every
 * [everyMs] in the background and immediately whenever [requests]
 * receives a signal, and only while [enabled].
 */
class CalendarSync(
    private val accounts: AccountService,
    private val repository: AccountRepository,
    private val store: CalendarStore,
    private val sources: Map<AccountProvider, CalendarSource>,
    private val clock: WallClock = SystemWallClock,
    private val activity: AccountActivity = AccountActivity { _, _, _ -> },
    private val onFailure: (AccountProvider, AccountError) -> Unit = { _, _ -> },
    private val everyMs: Long = EVERY_MS,
    private val focusMs: Long = FOCUS_MS,
    private val enabled: Flow<Boolean> = flowOf(true)
) {
    // Conflated, so any number of request calls before the loop receives collapse into one pending
    // signal, and trySend does not suspend.
    private val requests = Channel<Boolean>(capacity = Channel.CONFLATED)
    // Serialises account passes so that the loop and direct sync calls never run two account syncs
    // at once.
    private val mutex = Mutex()
    // Maps a uid to the epoch millis before which sync skips that account; set on rate limiting
    // and removed on success.
    private val waits = mutableMapOf<String, Long>()
    // Last rate-limit delay per uid, doubled on each further rate limit.
    private val backoff = mutableMapOf<String, Long>()

    private val _status = MutableStateFlow(CalendarSyncStatus())
    val status: StateFlow<CalendarSyncStatus> = _status.asStateFlow()

    // With now at 0 the window is -604,800,000 to 2,592,000,000: seven days back and thirty ahead.
    fun window(now: Long = clock.epochMillis()): CalendarWindow =
        CalendarWindow(now - BACK_MS, now + AHEAD_MS)

    /** Ask for a sync soon. */
    fun request() {
        requests.trySend(true)
    }

    /** Ask for a sync if the last completed pass is older than the focus
     *  cooldown. */
    fun focused(): Boolean {
        // lastPassAt is set only by syncAll, so a single-account sync does not reset the cooldown.
        val last = _status.value.lastPassAt
        // With the 5-minute focusMs, a pass finished at 600,000 and a focus at 840,000 gives
        // 240,000, which is not due.
        val due = last == null || clock.epochMillis() - last >= focusMs
        if (due) request()
        return due
    }

    /** The background loop; run from a scope tied to the app. */
    fun start(scope: CoroutineScope): Job =
        scope.launch {
            // Waits for the first value of enabled; the loop then reads the latest value on each
            // wake.
            val on = enabled.stateIn(this)
            // Every true emission, the first included, queues a request, so enabling wakes the
            // loop at once instead of after everyMs.
            launch { on.collect { if (it) request() } }
            // retryRevocations runs once per started loop, on its first enabled pass; any failure
            // it throws is swallowed.
            var retried = false
            while (isActive) {
                // A request interrupts the wait and disarms; otherwise the
                // next pass comes by the clock.
                withTimeoutOrNull(everyMs) { requests.receive() }
                // While disabled the loop only waits again; no account is touched.
                if (!on.value) continue
                if (!retried) {
                    runCatching { accounts.retryRevocations() }
                    retried = true
                }
                syncAll()
            }
        }

    suspend fun syncAll() {
        // Accounts are synced one after another; a skipped or failed account still counts toward
        // the pass.
        repository.accounts().forEach { sync(it) }
        _status.update { it.copy(lastPassAt = clock.epochMillis()) }
    }

    suspend fun sync(uid: String): Boolean {
        // An unknown uid returns false without touching status.
        return repository.account(uid)?.let { sync(it) } ?: false
    }

    /** Lists the provider calendars and replaces the local ones. */
    suspend fun calendars(account: Account): List<AccountCalendar> {
        // Inside the private sync this cannot trigger, because a missing source returns false
        // there first.
        val source = sources[account.provider] ?: throw AccountException(AccountError.OTHER)
        val remote = authorized(account) { source.calendars(it) }
        repository.replaceCalendars(
            account.uid,
            remote.map {
                // New rows mark only the primary calendar selected; the list returned is re-read
                // from the repository, so what counts is the selection it stores.
                AccountCalendar(
                    accountUid = account.uid,
                    remoteId = it.remoteId,
                    name = it.name,
                    color = it.color,
                    primary = it.primary,
                    selected = it.primary,
                    accessRole = it.accessRole
                )
            }
        )
        return repository.calendars(account.uid)
    }

    private suspend fun sync(account: Account): Boolean {
        // These states return false before any network call or status change.
        if (account.state == AccountState.RECONNECT ||
            account.state == AccountState.NO_MAILBOX
        ) return false // needs user action
        val now = clock.epochMillis()
        // Checked before taking the mutex, so a rate-limited account does not wait for another
        // account's pass.
        if ((waits[account.uid] ?: 0) > now) return false // honouring the provider
        val source = sources[account.provider] ?: return false
        return mutex.withLock {
            // running is removed again in finally, whatever the outcome.
            _status.update { it.copy(running = it.running + account.uid) }
            try {
                // Runs always, even without a selected calendar: it
                // replaces the local list with the provider's.
                val calendars = calendars(account)
                val selected = calendars.filter { it.selected }
                val window = window(now)
                var total = 0
                selected.forEach { calendar ->
                    val events = authorized(account) { source.events(it, calendar.remoteId, window.fromMs, window.toMs) }
                    // Each selected calendar's events in the window are replaced as a whole, using
                    // the window computed from the pass start.
                    store.replace(account.uid, calendar.remoteId, window.fromMs, window.toMs, events)
                    total += events.size
                }
                // Orphan purge (deselected and deleted calendars) uses the
                // IDs seen NOW in the provider, not the previous sync.
                store.keepCalendars(
                    account.uid,
                    selected.map { it.remoteId }.toSet(),
                    calendars.map { it.remoteId }.toSet()
                )
                // Uses the same window start as the event fetches.
                store.prune(window.fromMs)
                // Stamped with a fresh clock reading, taken after the work rather than at the pass
                // start.
                repository.setSynced(account.uid, clock.epochMillis())
                // A successful pass clears any earlier error state.
                if (account.state != AccountState.ACTIVE || account.error != null) {
                    repository.setState(account.uid, AccountState.ACTIVE, null)
                }
                // Cleared together, so the next rate limit starts again from a 60,000 ms delay.
                waits.remove(account.uid)
                backoff.remove(account.uid)
                _status.update { it.copy(offline = false) }
                activity.record(
                    account,
                    AccountPurpose.SYNC,
                    "${selected.size}:$total" // asserting counts, not identities
                )
                true
            } catch (err: CancellationException) {
                throw err
            } catch (err: AccountException) {
                handleFailure(account, err)
                false
            } catch (err: CalendarUnauthorized) {
                repository.setState(account.uid, AccountState.RECONNECT, AccountError.RECONNECT.id)
                onFailure(account.provider, AccountError.RECONNECT)
                false
            } finally {
                _status.update { it.copy(running = it.running - account.uid) }
            }
        }
    }

    private suspend fun handleFailure(account: Account, err: AccountException) {
        when (err.error) {
            // Changes no account state and calls no onFailure.
            AccountError.NETWORK ->
                _status.update { it.copy(offline = true) } // not an account problem: retry later
            AccountError.RATE_LIMITED -> {
                // A first rate limit gives 30,000 × 2 = 60,000, then 120,000, 240,000 and so on,
                // capped at 3,600,000. A retryAfterMs from the provider replaces the computed
                // delay in waits, but the doubled value is still stored.
                val next = ((backoff[account.uid] ?: 30_000L) * 2).coerceAtMost(MAX_BACKOFF_MS)
                backoff[account.uid] = next
                waits[account.uid] = clock.epochMillis() + (err.retryAfterMs ?: next)
            }
            AccountError.CALENDAR_NOT_GRANTED -> {
                // Differs from a revoked token: auth works but without
                // calendar access.
                repository.setState(
                    account.uid, AccountState.NO_CALENDAR_ACCESS, err.error.id
                )
                onFailure(account.provider, err.error)
            }
            AccountError.NO_MAILBOX -> {
                repository.setState(account.uid, AccountState.NO_MAILBOX, err.error.id)
                onFailure(account.provider, err.error)
            }
            // State is left as it is here; only the callback runs.
            AccountError.RECONNECT -> {
                onFailure(account.provider, err.error)
            }
            else -> {
                // The account keeps its state; only the error code is recorded.
                repository.setState(account.uid, account.state, err.error.id)
                onFailure(account.provider, err.error)
            }
        }
    }

    /** An unauthorized call gets one forced token refresh and one retry. */
    private suspend fun <T> authorized(account: Account, block: suspend (String) -> T): T {
        return try {
            // The first attempt uses whatever token accessToken returns without forcing a refresh.
            block(accounts.accessToken(account))
        } catch (err: CalendarUnauthorized) {
            // A second CalendarUnauthorized is not caught here and passes to the caller.
            block(accounts.accessToken(account, true))
        }
    }

    companion object {
        /**
         * Default everyMs of 15 minutes; FOCUS_MS is 5 minutes and the window spans 7 days back
         * and 30 ahead.
         */
        const val EVERY_MS = 15 * 60_000L
        const val FOCUS_MS = 5 * 60_000L
        const val BACK_MS = 7 * 86_400_000L
        const val AHEAD_MS = 30 * 86_400_000L

        private const val MIN_BACKOFF_MS = 60_000L
        private const val MAX_BACKOFF_MS = 3_600_000L
    }
}
