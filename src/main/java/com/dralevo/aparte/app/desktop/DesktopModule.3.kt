package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.accounts.AccountClients
import com.dralevo.aparte.core.accounts.AccountRepository
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AccountTokens
import com.dralevo.aparte.core.accounts.AuthorizationBrowser
import com.dralevo.aparte.core.accounts.EgressAccountActivity
import com.dralevo.aparte.core.accounts.OAuthClient
import com.dralevo.aparte.core.calendar.CalendarStore
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.feature.agenda.AgendaPresenter
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.settings.AccountsPresenter
import org.koin.dsl.module

// Registers the account, calendar and presenter singletons in the root scope.
val accountsModule = module {
    single { AccountClients(get()) }
    single { OAuthClient() }
    single { AccountTokens() }
    // Bound to the interface type, so get() must ask for AccountRepository, not
    // AccountsFileRepository.
    single<AccountRepository> { AccountsFileRepository() }
    single<AuthorizationBrowser> { SwingAuthorizationBrowser() }
    single { CalendarStore(get(), get()) }
    single { EgressAccountActivity(get()) }
    // The lambda returns false whenever SAMPLE_DATA is set, and its value is read only when
    // AccountService calls it.
    single { AccountService(get(), get(), get(), get(), get(), accountsConfigured = { !SAMPLE_DATA }) }
    single { CalendarSync(get(), get(), get(), get()) }
    // Reads the wall clock on every call instead of fixing one time when the singleton is created.
    single { AgendaPresenter(get(), get(), get(), get(), nowMillis = { System.currentTimeMillis() }) }
    single { CalendarPresenter(get(), get()) }
    single { AccountsPresenter(get(), get(), get(), get()) }
}
