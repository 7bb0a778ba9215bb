/*
 * Runs a connection test for settings. A non-blank trimmed key is stored under the pending secret
 * reference before the provider is probed, while a blank key deletes any pending secret. The draft
 * always ends with testing cleared and either the returned models or an error message.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.LlmException
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.secrets.SecretRef
import kotlin.coroutines.cancellation.CancellationException

// Stores the entered key, asks the provider for its models and records the outcome in the draft.
internal suspend fun runConnectionTest(
    presenter: SettingsPresenter,
    draft: ConnectionDraft,
    provider: LlmProvider,
) {
    val key = draft.key.trim()
    val ref = if (key.isEmpty()) {
        null
    } else {
        // Reuses the pending reference, so repeated tests overwrite one secret rather than
        // creating a new one each time.
        presenter.pending ?: SecretRef(presenter.newRef()).also { presenter.pending = it }
    }
    if (ref == null) {
        presenter.pending?.let { presenter.secrets.delete(it) }
        presenter.pending = null
    }
    // Cancellation is rethrown, so the coroutine stops instead of being recorded as a failed test.
    val result = runCatching {
        ref?.let { presenter.secrets.put(it, key) }
        provider.models(presenter.probe(draft, ref))
    }.onFailure { if (it is CancellationException) throw it }
    result.fold(
        onSuccess = { models -> if (models.isEmpty()) presenter.testFailed(ErrorKind.NO_MODELS) },
        onFailure = { presenter.testFailed(SettingsPresenter.testError(it)) },
    )
    presenter.edit {
        // An LlmException maps to its engine string, falling back to NETWORK; any other failure
        // shows NETWORK.
        result.exceptionOrNull()?.let { failure ->
            val message = (failure as? LlmException)
                ?.let { EngineStrings.error(it.error) ?: EngineStrings.NETWORK }
                ?: EngineStrings.NETWORK
            it.copy(testing = false, models = emptyList(), error = message)
        } ?: result.getOrThrow().let { models ->
            it.copy(
                testing = false,
                models = models,
                error = if (models.isEmpty()) SettingsStrings.NO_MODELS else null,
            )
        }
    }
}
