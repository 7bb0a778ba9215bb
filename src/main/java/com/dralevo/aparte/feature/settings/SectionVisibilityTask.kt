package com.dralevo.aparte.feature.settings

class SectionVisibilityTask(private val accounts: kotlinx.coroutines.flow.Flow<Boolean>, private val presenter: SettingsPresenter, private val subscription: Boolean, private val audit: Boolean) {
    /**
     * Suspends until accounts completes and recomputes hidden sections on every value.
     */
    suspend fun collectVisibility() = accounts.collect(HiddenSectionsCollector(presenter, subscription, audit))
}
