package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.AccountRepository

/**
 * Published-accounts observation. [CalendarPresenterAccountsCollector] receives
 * the values of [AccountRepository.observeAccounts].
 */
internal class CalendarPresenterAccountsObserver(
    private val accounts: AccountRepository,
    private val presenter: CalendarPresenter,
) {
    /**
     * Suspends until the accounts flow completes or the caller is cancelled; emits run one at a
     * time.
     */
    suspend fun observe() {
        accounts.observeAccounts().collect(
            CalendarPresenterAccountsCollector(presenter),
        )
    }
}
