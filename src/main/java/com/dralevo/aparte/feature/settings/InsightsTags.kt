package com.dralevo.aparte.feature.settings

/** As tags da seção Insights ao vivo. */
object InsightsTags {
    /**
     * MODE and ESTIMATE share the SECTION prefix.
     */
    const val SECTION = "settings-insights"
    const val MODE = "settings-insights-mode"
    const val ESTIMATE = "settings-insights-estimate"
}
