package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ModelPrices
import com.dralevo.aparte.core.storage.StoredConnection

/**
 * Which model answers where: a default setting key and per-skill override keys, and the options
 * those settings resolve to.
 */
object ModelSettings {
    const val DEFAULT: String = "model.default"

    /**
     * For example, skill("meeting-title") gives "model.skill.meeting-title".
     */
    fun skill(id: String): String = "model.skill.$id"

    /**
     * Every (connection, model) pair the user may run: enabled models of consented connections
     * only. Catalog prices attach when the model has one; models without a catalog entry stay
     * selectable without a price. Within each connection the most expensive model comes first.
     */
    fun options(connections: List<StoredConnection>): List<ModelOption> {
        val accepted = connections.filter { it.consentAtEpochMs != null }
        // Sorting happens within each connection, so connections keep their input order. Unpriced
        // models rank as -1.0 and fall below every priced model.
        return accepted.flatMap { connection ->
            connection.enabledModels.mapNotNull { model ->
                val client = connection.target(model.id) ?: return@mapNotNull null
                // The connection name is appended only when more than one connection is accepted,
                // e.g. "Model · Work". Otherwise the label is the model name alone.
                ModelOption(
                    ModelChoice(connection.id, model.id),
                    model.displayName + (
                        connection.displayName.takeIf { accepted.size > 1 }
                            ?.let { " · $it" }
                            .orEmpty()
                        ),
                    client,
                    model.displayName,
                    connection.displayName.takeIf { accepted.size > 1 },
                    ModelPrices.of(model.id),
                )
            }.sortedByDescending { it.price?.blended ?: -1.0 }
        }
    }

    /**
     * When no preferred choice is offered, answer with an accepted route instead of nothing:
     * the first accepted connection that is not Apple Intelligence (or any accepted one), with
     * its declared default model, otherwise its first enabled model that has an option. Without
     * any accepted connection, the first option.
     */
    fun fallback(
        connections: List<StoredConnection>,
        options: List<ModelOption>,
    ): ModelOption? {
        val accepted = connections.filter { it.consentAtEpochMs != null }
        // Connections other than Apple Intelligence win. If Apple Intelligence is the only
        // accepted connection, it is still used.
        val connection = accepted.firstOrNull { it.kind != "APPLE_INTELLIGENCE" }
            ?: accepted.firstOrNull()
            ?: return options.firstOrNull()
        // The declared default comes before enabled-model order. When it has no option, the
        // enabled models are tried in their listed order.
        options.firstOrNull { it.choice == ModelChoice(connection.id, connection.defaultModel.orEmpty()) }
            ?.let { return it }
        connection.enabledModels.forEach { model ->
            options.firstOrNull { it.choice == ModelChoice(connection.id, model.id) }?.let { return it }
        }
        // Other accepted connections are never tried. If the chosen connection has no offered
        // model, the result is null even when options exist.
        return null
    }

    /** The first preferred choice that is offered, otherwise the fallback. */
    fun resolve(
        connections: List<StoredConnection>,
        options: List<ModelOption>,
        vararg preferred: ModelChoice?,
    ): ModelOption? =
        preferred.firstNotNullOfOrNull { choice -> options.firstOrNull { it.choice == choice } }
            ?: fallback(connections, options)
}
