package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ui.assistant.PendingFile
import com.dralevo.aparte.ui.designsystem.PickerOption

/** Live status of the assistant composer + its attachments. */
data class ComposerState(
    val skills: List<SkillChoice> = emptyList(),
    val agents: List<AgentChoice> = emptyList(),
    val connected: Boolean = false,
    val model: String? = null,
    val canAsk: Boolean = false,
    val models: List<PickerOption> = emptyList(),
    val modelValues: List<String> = emptyList(),
    val selectedModel: Int = -1,
    val routing: Boolean = false,
    val requests: Int = 0,
    val interview: Boolean = false,
    val insights: Boolean = false,
    val files: List<PendingFile> = emptyList(),
    val canAttach: Boolean = false,
    val suggestNextSteps: Boolean = false,
)
