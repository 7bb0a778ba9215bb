package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.licensing.ReviewMemory

/** The app's settings store as the review's durable memory. */
internal class SettingsReviewMemory(private val settings: SettingsStore) : ReviewMemory {
    /**
     * Keys pass to the settings store unchanged, sharing its key space with every other setting.
     */
    override suspend fun read(key: String): String? = settings.get(key)
    override suspend fun write(key: String, value: String?) = settings.set(key, value)
}
