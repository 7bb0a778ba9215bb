package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.core.storage.AssistantStatus

/** A card the assistant pane renders: the input echo (question) plus the agent's output. */
data class AssistantCard(
    val id: Long,
    val skillId: String,
    val title: String,
    val question: String?,
    val badge: String,
    val status: AssistantStatus,
    val text: String,
    val error: String?,
    val anchorMs: Long,
    val citations: Map<Int, Citation> = emptyMap(),
    /** How [text] is shown. */
    val render: SkillRender = SkillRender.MARKDOWN,
    /** Structured output as JSON, if any. */
    val json: String? = null,
    /** Whether the card can be re-run. */
    val regenerable: Boolean = true,
    /** Paths of the files attached to this run; empty when there are none. */
    val files: List<String> = emptyList(),
)
