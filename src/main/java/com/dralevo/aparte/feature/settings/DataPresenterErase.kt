package com.dralevo.aparte.feature.settings

/**
 * Revokes the signed-in accounts.
 */
private suspend fun DataPresenter.erase() {
    // Only revokes accounts; the state is left unchanged here.
    revokeAccounts()
}
