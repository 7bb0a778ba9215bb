/*
 * Revokes all accounts through the account service resolved from the given Koin scope.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.accounts.AccountService
import org.koin.core.scope.Scope

/** Revokes every account. */
internal suspend fun revokeAllAccounts(scope: Scope) {
    scope.get<AccountService>().revokeAll()
}
