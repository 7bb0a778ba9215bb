package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.skills.InsightMode

/** Whether the insights control may appear at all, and under which model. */
data class InsightAvailability(
    val mode: InsightMode = InsightMode.OFF,
    val target: ModelTarget? = null,
) {
    /**
     * Needs both a mode other than OFF and a chosen model.
     */
    val enabled: Boolean get() = mode != InsightMode.OFF && target != null
}
