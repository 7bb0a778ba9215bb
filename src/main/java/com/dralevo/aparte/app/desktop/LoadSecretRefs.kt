package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.secrets.SecretRef
import org.koin.core.scope.Scope

/** The secret references known to the account service. */
internal suspend fun loadSecretRefs(scope: Scope): List<SecretRef> =
    scope.get<AccountService>().secretRefs()
