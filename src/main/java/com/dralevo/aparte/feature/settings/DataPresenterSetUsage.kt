package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.analytics.ScreenId

private suspend fun setUsage(
    usage: AnalyticsPreferences,
    enabled: Boolean,
) {
    // The choice is passed with the privacy settings screen id.
    usage.choose(enabled, ScreenId.SETTINGS_PRIVACY)
}
