package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.AgentRepository

/**
 * Finds private data kept where it goes to the AI with every request and syncs: the memory and its
 * history, the user's skills and meeting types, and the assistants' instructions. [scrub] masks
 * it in one of them.
 */
class StoredPrivateData(
    private val memory: UserMemory,
    private val customizations: Customizations,
    private val agents: AgentRepository,
    private val clock: WallClock,
) {
    /** One finding per source that holds private data, counting the entries that hold it. */
    suspend fun scan(): List<PrivateFinding> = PrivateSource.entries.mapNotNull { source ->
        val found = texts(source).map { PrivateData.counts(it) }.filter { it.isNotEmpty() }
        val counts = found.flatMap { it.entries }.groupingBy { it.key }.fold(0) { sum, entry -> sum + entry.value }
        PrivateFinding(source, found.size, counts).takeIf { found.isNotEmpty() }
    }

    /** Replaces the private data in [source] with its placeholders. */
    suspend fun scrub(source: PrivateSource) {
        when (source) {
            PrivateSource.MEMORY -> memory.mask()
            PrivateSource.CUSTOMIZATIONS -> for (kind in CustomKind.entries) {
                for (entry in customizations.entries(kind).filter { it.edited }) {
                    val text = customizations.text(kind, entry.id) ?: continue
                    if (PrivateData.contains(text)) customizations.save(kind, entry.id, PrivateData.mask(text))
                }
            }
            PrivateSource.ASSISTANTS -> for (agent in agents.agents()) {
                val draft = agent.draft
                if (PrivateData.contains(draft.instructions + "\n" + draft.description)) {
                    agents.update(agent.id, draft.copy(instructions = PrivateData.mask(draft.instructions), description = PrivateData.mask(draft.description)), clock.epochMillis())
                }
            }
        }
    }

    private suspend fun texts(source: PrivateSource): List<String> = when (source) {
        PrivateSource.MEMORY -> memory.state.value.let { state -> listOf(state.text) + state.updates.map { it.before } }
        PrivateSource.CUSTOMIZATIONS -> CustomKind.entries.flatMap { kind ->
            customizations.entries(kind).filter { it.edited }.mapNotNull { customizations.text(kind, it.id) }
        }
        PrivateSource.ASSISTANTS -> agents.agents().map { it.draft.instructions + "\n" + it.draft.description }
    }
}
