package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.storage.StoredAgent

/** Estado da aba de assistentes. O formulário só existe durante a edição. */
data class AgentsUiState(
    val agents: List<AgentRow> = emptyList(),
    val models: List<ModelOption> = emptyList(),
    val editing: AgentForm? = null,
    val deleting: StoredAgent? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val canOpenOutside: Boolean = false,
    val outside: OutsideEdit? = null,
    /** O formulário como foi aberto, para comparar com [editing]. */
    val original: AgentForm? = null,
    val discarding: Boolean = false,
    val focus: Int = 0,
) {
    /** Compara o formulário em edição com o original, sem contar os problemas apontados. */
    val dirty: Boolean get() {
        // With no form open there is nothing to lose, even if original is still set.
        val form = editing ?: return false
        // Problems are cleared on both sides, so new validation messages alone don't count as
        // changes. A null original with an open form does count.
        return form.copy(problems = emptySet()) != original?.copy(problems = emptySet())
    }

    /** Nome de cada assistente, pelo id. */
    val names: Map<Long, String> get() =
        agents.associate { it.agent.id to it.agent.name }
}
