package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.AppLanguage
import java.util.Locale

/**
 * Which language the app should speak: the one the bridge prefers, or else the fallback,
 * which defaults to the process locale.
 */
internal object UiLanguage {
    /**
     * The fallback is used only when there is no bridge or it reports null; resolve always gets
     * exactly one candidate.
     */
    fun detect(bridge: UiBridge?, fallback: String = Locale.getDefault().language): AppLanguage =
        AppLanguage.resolve(listOf(bridge?.preferredLanguage() ?: fallback))
}
