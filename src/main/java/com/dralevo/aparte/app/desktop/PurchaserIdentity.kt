package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.sync.CloudAccount
import com.dralevo.aparte.core.sync.CloudIdentity

/**
 * The signed-in cloud user, remembered under [KEY] so that it can still be answered while the
 * cloud is offline or unavailable.
 */
class PurchaserIdentity(private val identity: CloudIdentity, private val settings: SettingsStore) {

    /**
     * The current cloud user. An available account stores its user; an offline or unavailable one
     * answers with the stored user; no account, a restricted or a not entitled one clears it and
     * returns null.
     */
    suspend fun user(): String? {
        val user = identity.user()
        return when (user.account) {
            // An available account with no user stores nothing and returns null, so the previously
            // stored user stays for a later offline call.
            CloudAccount.AVAILABLE -> user.user?.also { settings.set(KEY, it) }
            CloudAccount.OFFLINE, CloudAccount.UNAVAILABLE -> settings.get(KEY)
            // Clearing here keeps a later offline or unavailable answer from returning a former
            // user.
            CloudAccount.NO_ACCOUNT, CloudAccount.RESTRICTED, CloudAccount.NOT_ENTITLED -> {
                settings.set(KEY, null)
                null
            }
        }
    }

    companion object { const val KEY = "web.store.cloud.user" }
}
