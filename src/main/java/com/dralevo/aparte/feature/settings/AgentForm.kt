/*
 * Holds the agent editor's field values and the problems found with them, and maps the fields to
 * an AgentDraft; id and problems stay on the form and are not put in the draft.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.AgentProblem
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.core.storage.AgentDraft
import com.dralevo.aparte.core.storage.AgentScope

/**
 * What the agent editor shows while it is open.
 */
data class AgentForm(
    val id: Long? = null,
    val name: String = "",
    val description: String = "",
    val instructions: String = "",
    val command: String = "",
    val model: ModelChoice? = null,
    val scope: AgentScope = AgentScope.RECENT,
    val trigger: String = "",
    val automatic: Boolean = false,
    /** Problems found with the form's fields. */
    val problems: Set<AgentProblem> = emptySet(),
) {
    /**
     * Built anew on each read, so it always matches the current fields; with no model chosen, both
     * connectionId and model are null.
     */
    val draft: AgentDraft
        get() = AgentDraft(
            name = name,
            description = description,
            instructions = instructions,
            command = command,
            connectionId = model?.connectionId,
            model = model?.modelId,
            scope = scope,
            trigger = trigger,
            automatic = automatic,
        )
}
