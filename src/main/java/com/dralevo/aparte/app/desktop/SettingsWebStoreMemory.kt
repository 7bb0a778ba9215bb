package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.licensing.web.WebStoreMemory

/** The app's settings store as the hosted-purchase records' memory. */
internal class SettingsWebStoreMemory(private val settings: SettingsStore) : WebStoreMemory {
    /**
     * Keys pass to the settings store unchanged, sharing its key space with every other setting.
     */
    override suspend fun read(key: String): String? = settings.get(key)
    override suspend fun write(key: String, value: String?) = settings.set(key, value)
}
