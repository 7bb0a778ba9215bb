/*
 * Builds the settings screen state from stored connections and saved setting values, keeping only
 * saved model choices that are still offered.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.core.storage.StoredConnection

class SettingsUiStateBuilder(private val presenter: SettingsPresenter) {
    fun build(connections: List<StoredConnection>, values: List<String?>): SettingsUiState {
        val models = ModelSettings.options(connections)
        // Values pair with presenter keys by position; zip stops at the shorter list, so a key
        // with no value reads as null.
        val byKey = presenter.keys.zip(values).toMap()
        // A stored choice only counts while it is still among the offered models.
        fun valid(key: String): ModelChoice? = ModelChoice.parse(byKey[key])?.takeIf { choice -> models.any { it.choice == choice } }
        // A missing or invalid default passes no choice to resolve.
        return SettingsUiState(connections = connections, models = models, defaultModel = ModelSettings.resolve(connections, models, *listOfNotNull(valid("model.default")).toTypedArray())?.choice,
            skillModels = presenter.modelIds.mapNotNull { id -> valid(ModelSettings.skill(id))?.let { id to it } }.toMap())
    }
}
