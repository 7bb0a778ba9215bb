package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** The models on offer, with the one to fall back to. */
data class ModelMenu(
    val options: List<ModelOption>,
    /** The model a fresh conversation starts on, when there is one. */
    val fallback: ModelChoice?,
) {
    /** Whether [choice] is one of the options. */
    fun accepts(choice: ModelChoice): Boolean = options.any { it.choice == choice }

    /** Keeps [current] while it is still offered, otherwise the fallback. */
    fun keep(current: ModelChoice?): ModelChoice? = when {
        // A choice whose option is gone drops to the fallback, which may itself be null.
        current != null && accepts(current) -> current
        else -> fallback
    }

    companion object {
        /** The menu as the connections and the default change. */
        fun observe(connections: ConnectionRepository, settings: SettingsStore): Flow<ModelMenu> =
            combine(connections.observeConnections(), settings.observe("model.default")) { rows, saved ->
                val options = ModelSettings.options(rows)
                // combine emits once both flows have a value, then again on any change to either.
                // A saved default that does not parse is passed on as null.
                val fallback = ModelSettings.resolve(rows, options, ModelChoice.parse(saved))
                ModelMenu(options, fallback?.choice)
            }
    }
}
