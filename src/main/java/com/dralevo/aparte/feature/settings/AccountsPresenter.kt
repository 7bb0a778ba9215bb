package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountCalendar
import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.accounts.AccountException
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountRepository
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AccountType
import com.dralevo.aparte.core.accounts.ConnectAttempt
import com.dralevo.aparte.core.accounts.ConnectResult
import com.dralevo.aparte.core.accounts.ReturnPage
import com.dralevo.aparte.core.analytics.AccountFailure
import com.dralevo.aparte.core.analytics.AccountKind
import com.dralevo.aparte.core.analytics.AccountProviderName
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The Connected accounts presenter.
 *
 * It drives the connect flow (consent in the browser, the calendar chooser that follows it,
 * reconnection) and translates the results of [AccountService] into what the screen shows.
 */
class AccountsPresenter(
    private val service: AccountService,
    private val repository: AccountRepository,
    private val sync: CalendarSync,
    private val scope: CoroutineScope,
    private val clock: WallClock = SystemWallClock,
    private val analytics: Analytics = NoOpAnalytics,
    /** Copies text such as the consent link; does nothing by default. */
    private val copy: (String) -> Unit = {},
) {
    // The available providers are worked out once, at construction; startConnect checks against
    // this set, so a provider that becomes available later stays ignored.
    private val _state =
        MutableStateFlow(AccountsUiState(supported = service.supported, available = AccountProvider.entries.filter(service::available).toSet()))

    /** The current state of the Connected accounts screen. */
    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    /** The current time of this presenter's wall clock, in epoch milliseconds. */
    val now: Long
        get() = clock.epochMillis()

    // This is non-null only between begin returning and finish completing, or until cancelAttempt
    // clears it. While it is null, reopen does nothing.
    private var attempt: ConnectAttempt? = null
    private var job: Job? = null

    init {
        // Each collector copies only its own field, so the three feeds never overwrite one
        // another's data. They run for as long as the scope does.
        scope.launch { repository.observeAccounts().collect { accounts -> _state.update { it.copy(accounts = accounts) } } }
        scope.launch { repository.observeCalendars().collect { calendars -> _state.update { it.copy(calendars = calendars.groupBy(AccountCalendar::accountUid)) } } }
        scope.launch { sync.status.collect { status -> _state.update { it.copy(syncing = status.running, lastPassAt = status.lastPassAt, offline = status.offline) } } }
    }

    /**
     * Begin connecting [provider].
     *
     * A null [reconnect] account connects an additional account; a non-null one reconnects that
     * account. Providers that are not available are ignored.
     */
    fun startConnect(provider: AccountProvider, reconnect: Account? = null) {
        if (provider !in _state.value.available) return
        // The previous attempt is cancelled first, so its late result cannot overwrite the flow
        // for the new provider.
        cancelAttempt()
        _state.update { it.copy(connect = ConnectFlow(provider = provider, reconnect = reconnect)) }
    }

    /** The user committed to consent: open the provider page and wait for it to come back. */
    fun continueInBrowser() {
        val flow = _state.value.connect ?: return
        cancelAttempt()
        _state.update { it.copy(connect = flow.copy(phase = ConnectPhase.WAITING, url = null, error = null, copied = false)) }

        job =
            scope.launch {
                val result =
                    try {
                        // The flow captured before launch is what connected and failed build on. A
                        // flow replaced meanwhile is reached only through cancellation.
                        val current = service.begin(flow.provider, page(), flow.reconnect)
                        attempt = current
                        // If the flow was closed meanwhile, connect stays null rather than coming
                        // back with a link.
                        _state.update { it.copy(connect = it.connect?.copy(url = current.url)) }
                        current.open()
                        // finish suspends until the provider page comes back or fails, so this job
                        // lives for the whole consent round trip.
                        current.finish()
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so that cancelling the job ends it. The generic
                        // catch below would otherwise report it as a failure.
                        throw cancelled
                    } catch (failure: AccountException) {
                        ConnectResult.Failed(failure.error)
                    } catch (failure: Exception) {
                        ConnectResult.Failed(AccountError.OTHER)
                    }
                attempt = null

                when (result) {
                    is ConnectResult.Connected -> connected(flow, result)
                    is ConnectResult.Failed -> failed(flow, result.error)
                }
            }
    }

    private suspend fun connected(
        flow: ConnectFlow,
        result: ConnectResult.Connected,
    ) {
        val account = result.account
        analytics.track(AnalyticsEvent.AccountConnected(provider = name(account.provider), type = kind(account.type)))
        _state.update { it.copy(highlighted = account.uid) }

        // A reconnect that added no new account has nothing to choose: close the flow and sync it.
        if (flow.reconnect != null && !result.added) {
            _state.update { it.copy(connect = null) }
            // This is launched on the scope, not inside job, so a later cancelAttempt does not
            // stop the sync.
            scope.launch { sync.sync(account.uid) }
            return
        }

        // A new account goes on to the calendar chooser while its calendars are listed.
        _state.update { it.copy(connect = flow.copy(phase = ConnectPhase.CALENDARS, url = null, account = account, loading = true)) }

        val listed =
            try {
                sync.calendars(account)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Listing failed: fall back to the stored calendars.
                repository.calendars(account.uid)
            }
        // If the user left the chooser while listing, the closed flow stays closed.
        _state.update { it.copy(connect = it.connect?.copy(calendars = listed, loading = false)) }
    }

    private fun failed(
        flow: ConnectFlow,
        error: AccountError,
    ) {
        analytics.track(AnalyticsEvent.AccountConnectFailed(provider = name(flow.provider), error = failure(error)))
        // The admin link and client id are filled only for ADMIN_APPROVAL. Every other failure
        // clears them to null.
        _state.update {
            it.copy(
                connect =
                    when (error) {
                        // The user cancelled: back to consent, not an error state.
                        AccountError.CANCELLED -> flow.copy(phase = ConnectPhase.CONSENT, url = null)
                        else ->
                            flow.copy(
                                phase = ConnectPhase.FAILED,
                                url = null,
                                error = error,
                                adminUrl = if (error == AccountError.ADMIN_APPROVAL) service.adminConsentUrl(flow.provider) else null,
                                clientId = if (error == AccountError.ADMIN_APPROVAL) service.clientId(flow.provider) else null,
                            )
                    },
            )
        }
    }

    /** Open the consent page of the current attempt again. */
    fun reopen() {
        attempt?.open()
    }

    /** Copy the consent link. */
    fun copyLink() {
        // Until begin has supplied the consent link, this does nothing.
        val url = _state.value.connect?.url ?: return
        copy(url)
        _state.update { it.copy(connect = it.connect?.copy(copied = true)) }
    }

    /** Copy the ready-to-send admin request plus its link. */
    fun copyRequest() {
        val flow = _state.value.connect ?: return
        // The client id and admin link are null unless the last failure was ADMIN_APPROVAL.
        copy(AccountsStrings.adminRequest(flow.provider, flow.clientId, flow.adminUrl))
        _state.update { it.copy(connect = it.connect?.copy(copied = true)) }
    }

    /** Start again after a failure, keeping what the user was trying to do. */
    fun retry() {
        val flow = _state.value.connect ?: return
        // This does not cancel anything, because after a failure no attempt or job is still
        // running.
        _state.update { it.copy(connect = flow.copy(phase = ConnectPhase.CONSENT, error = null)) }
    }

    /** Close the flow, syncing the account it had connected, if any. */
    fun cancelConnect() {
        // The flow is read before it is cleared, so the connected account can still be synced
        // afterwards.
        val flow = _state.value.connect
        cancelAttempt()
        _state.update { it.copy(connect = null) }
        val account = flow?.account
        if (account != null) scope.launch { sync.sync(account.uid) }
    }

    /** Reopen the calendar chooser for an account already connected. */
    fun chooseCalendars(account: Account) {
        cancelAttempt()
        _state.update {
            // The stored calendars are shown straight away, and selecting stays true until the
            // fresh listing replaces them.
            val current = it.calendars[account.uid] ?: emptyList()
            it.copy(connect = ConnectFlow(provider = account.provider, phase = ConnectPhase.CALENDARS, account = account, calendars = current, loading = true))
        }

        job =
            scope.launch {
                val listed =
                    try {
                        sync.calendars(account)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        repository.calendars(account.uid)
                    }
                _state.update { it.copy(connect = it.connect?.copy(calendars = listed, loading = false)) }
            }
    }

    /** Toggle selection for one calendar in the chooser and save it. */
    fun toggleCalendar(remoteId: String) {
        val flow = _state.value.connect ?: return
        val account = flow.account ?: return
        val updated = flow.calendars.map { if (it.remoteId == remoteId) it.copy(selected = !it.selected) else it }
        // The remoteId must be in the chooser's list, or first throws NoSuchElementException.
        val changed = updated.first { it.remoteId == remoteId }
        _state.update { it.copy(connect = flow.copy(calendars = updated)) }
        // Each toggle is saved at once. finishCalendars only syncs what is already stored.
        scope.launch { repository.select(account.uid, remoteId, changed.selected) }
    }

    /** Leave the chooser and sync what is now selected. */
    fun finishCalendars() {
        val account = _state.value.connect?.account
        _state.update { it.copy(connect = null) }
        if (account != null) scope.launch { sync.sync(account.uid) }
    }

    /** Ask for confirmation before disconnecting [account]. */
    fun startDisconnect(account: Account) {
        // Any earlier notice is cleared, so it does not linger under the confirmation.
        _state.update { it.copy(disconnecting = account, notice = null) }
    }

    fun cancelDisconnect() {
        _state.update { it.copy(disconnecting = null) }
    }

    /** Run the confirmed disconnect and show a notice when revoking is manual or pending. */
    fun confirmDisconnect() {
        val account = _state.value.disconnecting ?: return
        // The confirmation closes before revoking finishes. The notice may arrive later.
        _state.update { it.copy(disconnecting = null) }
        scope.launch {
            val result = service.disconnect(account.uid)
            analytics.track(AnalyticsEvent.AccountDisconnected(provider = name(account.provider)))
            // A notice appears only when revoking is manual or still pending. The pending flag
            // tells the two apart.
            if (result.manual || result.pending) {
                _state.update { it.copy(notice = DisconnectNotice(account.provider, account.type, pending = result.pending)) }
            }
        }
    }

    /** Open the nickname dialog for an account. */
    fun startNickname(account: Account) {
        _state.update { it.copy(naming = account) }
    }

    fun cancelNickname() {
        _state.update { it.copy(naming = null) }
    }

    fun saveNickname(nickname: String) {
        val account = _state.value.naming ?: return
        _state.update { it.copy(naming = null) }
        // The nickname is passed on exactly as given, including an empty string.
        scope.launch { repository.setNickname(account.uid, nickname) }
    }

    /** Dismiss the disconnect notice. */
    fun dismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    /** Request a sync. */
    fun syncNow() {
        sync.request()
    }

    // The attempt is cancelled before its job, and both references are cleared so a stale one is
    // never cancelled twice.
    private fun cancelAttempt() {
        attempt?.cancel()
        attempt = null
        job?.cancel()
        job = null
    }

    // The language is read on every call, so each attempt uses the language current when it
    // begins.
    private fun page() =
        ReturnPage(
            language = Language.current.tag,
            title = AccountsStrings.RETURN_TITLE,
            done = AccountsStrings.RETURN_DONE,
            failed = AccountsStrings.RETURN_FAILED,
        )

    companion object {
        fun name(provider: AccountProvider) =
            when (provider) {
                AccountProvider.GOOGLE -> AccountProviderName.GOOGLE
                AccountProvider.MICROSOFT -> AccountProviderName.MICROSOFT
            }

        // An account with no type is tracked with no kind.
        fun kind(type: AccountType?) =
            when (type) {
                null -> null
                AccountType.PERSONAL -> AccountKind.PERSONAL
                AccountType.WORK -> AccountKind.WORK
            }

        fun failure(error: AccountError) =
            when (error) {
                AccountError.CANCELLED -> AccountFailure.CANCELLED
                AccountError.DENIED -> AccountFailure.DENIED
                AccountError.CALENDAR_NOT_GRANTED -> AccountFailure.CALENDAR_NOT_GRANTED
                AccountError.ADMIN_APPROVAL -> AccountFailure.ADMIN_APPROVAL
                AccountError.TIMEOUT -> AccountFailure.TIMEOUT
                AccountError.NETWORK -> AccountFailure.NETWORK
                AccountError.NO_MAILBOX -> AccountFailure.NO_MAILBOX
                AccountError.RECONNECT -> AccountFailure.RECONNECT
                // Both errors fall into the same analytics bucket.
                AccountError.RATE_LIMITED,
                AccountError.OTHER,
                -> AccountFailure.OTHER
            }
    }
}
