package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.storage.LocalData
import com.dralevo.aparte.core.storage.SettingsStore

/**
 * Removes legacy speaker-identity data once it is marked as pending: compacts the local
 * data and erases the stored voice profiles.
 */
class LegacySpeakerData(
    private val settings: SettingsStore,
    private val data: LocalData,
    private val secrets: SecretStore,
) {
    /**
     * Returns true when the purge ran and the pending marker was cleared. Returns false
     * when nothing is pending or the purge failed; a failure leaves the marker in place.
     */
    suspend fun purge(): Boolean {
        // Any non-null value counts as pending.
        if (settings.get(PENDING) == null) return false
        val done = runCatching {
            data.compact()
            if (secrets.get(VOICE_KEY) != null) {
                secrets.delete(VOICE_KEY)
            }
        }
        // The marker stays set, so a later call retries the whole purge.
        if (done.isFailure) return false
        // Cleared only after compaction and profile deletion both succeeded.
        settings.set(PENDING, null)
        return true
    }

    companion object {
        /** Settings key marking the purge as pending. */
        const val PENDING = "speakers.identity_purge"
        val VOICE_KEY = SecretRef("voice-profiles")
    }
}
