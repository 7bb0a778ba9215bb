package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.core.storage.StoredConnection

internal class ModelsCombiner(
    private val keys: List<String>,
    private val presenter: AssistantPresenter,
) : suspend (List<StoredConnection>, List<String?>) -> AssistantPresenter.Models {
    override suspend fun invoke(
        connections: List<StoredConnection>,
        values: List<String?>,
    ): AssistantPresenter.Models {
        // Values come in the same order as keys, so zip pairs each key with its value. With
        // duplicate keys, toMap keeps the last value.
        val lookup = keys.zip(values).toMap()
        // If "model.default" is not in keys, its lookup is null, as are lookups for skills whose
        // key is missing.
        return AssistantPresenter.Models(
            connections = connections,
            options = ModelSettings.options(connections),
            global = ModelChoice.parse(lookup["model.default"]),
            // Only skills with a stored, parseable model choice get an entry.
            skills = presenter.skills
                .skills()
                .mapNotNull { skill -> ModelChoice.parse(lookup[ModelSettings.skill(skill.id)])?.let { skill.id to it } }
                .toMap(),
        )
    }
}
