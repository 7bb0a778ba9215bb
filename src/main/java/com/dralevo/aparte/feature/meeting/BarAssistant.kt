package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ui.designsystem.PickerOption

/** Assistant side of the bar. [models] and [selectedModel] belong together. */
data class BarAssistant(
    /** An assistant is wired up. */
    val connected: Boolean,
    /** Backend alive; defaults to [connected]. */
    val available: Boolean = connected,
    val skills: List<SkillChoice> = emptyList(),
    /** Skill ids currently running — each tile shows its own state, several at once. */
    val running: Set<String> = emptySet(),
    /** Every model the engine can serve. */
    val models: List<PickerOption> = emptyList(),
    /** Index into [models], or -1 when none is selected. */
    val selectedModel: Int = -1,
    /** Present if insights are being generated. */
    val insights: BarInsights? = null,
)
