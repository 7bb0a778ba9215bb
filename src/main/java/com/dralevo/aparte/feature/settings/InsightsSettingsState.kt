/*
 * Immutable insights settings with a default for each value, deriving whether any model is offered
 * and, once a speech rate is known, the projected hourly token spend from rate, interval and
 * limit.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.storage.SpeechRate

data class InsightsSettingsState(
    val models: List<ModelOption> = emptyList(),
    val mode: InsightMode = InsightMode.OFF,
    val model: ModelChoice? = null,
    val intervalS: Int = 60,
    val limit: Int = 20,
    val rate: SpeechRate? = null,
) {
    /**
     * True once at least one model option is listed; the default empty list gives false.
     */
    val available: Boolean get() = models.isNotEmpty()

    /** The projected hourly token spend, or null while no speech rate is
      * known. */
    val hourTokens: Int?
        get() = rate?.let { insightHourTokens(it, intervalS, limit) }
}
