/*
 * Keeps the analytics choice and install ID under two settings keys, readable as a live flow or a
 * one-off snapshot. allowByDefault writes a first choice and, when required is set, repairs any
 * state that is not allowed with an ID. choose is the only writer of both keys.
 */
package com.dralevo.aparte.core.analytics

import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlin.random.Random

/**
 * Stores the user's analytics choice together with the install ID that is
 * sent while analytics is allowed.
 */
class AnalyticsPreferences(
    private val settings: SettingsStore,
    private val onDeclined: (ScreenId) -> Unit = {},
    val required: Boolean = false,
    private val newId: () -> String = ::randomId,
) {
    // Emits again whenever either key changes, pairing the latest value of each.
    fun observe(): Flow<AnalyticsConsent> =
        combine(settings.observe(CHOICE), settings.observe(INSTALL_ID)) { choice, id ->
            AnalyticsConsent(AnalyticsChoice.of(choice), id)
        }

    // Snapshot read; unlike observe it does not follow later changes.
    suspend fun current(): AnalyticsConsent =
        AnalyticsConsent(AnalyticsChoice.of(settings.get(CHOICE)), settings.get(INSTALL_ID))

    suspend fun allowByDefault() {
        val current = settings.get(CHOICE)
        // When analytics is required, anything but a complete "ALLOWED" state is reset to allowed.
        if (current == null || (required && (current != "ALLOWED" || settings.get(INSTALL_ID) == null))) {
            choose(true)
        }
    }

    suspend fun choose(allowed: Boolean, screen: ScreenId? = null) {
        if (allowed) {
            // An existing ID is kept, so allowing again never replaces it.
            if (settings.get(INSTALL_ID) == null) settings.set(INSTALL_ID, newId())
            settings.set(CHOICE, "ALLOWED")
            return
        }
        // In required mode a decline changes nothing: both keys stay as they are and the callback
        // is skipped.
        if (required) return
        settings.set(CHOICE, "DENIED")
        // Clearing the ID means a later allow creates a new one.
        settings.set(INSTALL_ID, null)
        // The callback fires only when a screen was passed.
        screen?.let(onDeclined)
    }

    companion object {
        const val CHOICE = "analytics.firebase.choice"
        const val INSTALL_ID = "analytics.install_id"

        fun randomId(): String =
            Random.nextBytes(16).joinToString("") {
                // Masking with 0xff maps negative bytes into 0..255: byte -1 gives ff, and 10
                // gives 0a after padding, so the ID is 32 hex characters.
                it.toInt().and(0xff).toString(16).padStart(2, '0')
            }
    }
}
