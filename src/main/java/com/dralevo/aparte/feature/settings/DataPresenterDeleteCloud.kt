package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.sync.SyncControl
import com.dralevo.aparte.core.sync.SyncProblem
import kotlinx.coroutines.flow.update

/**
 * Deletes the cloud copy, reports any problem, and records the outcome in the state.
 */
private suspend fun DataPresenter.deleteCloud(cloud: SyncControl) {
    val problem = cloud.deleteCloudCopy()
    // Any problem is reported before the state update.
    problem?.let(::report)
    _state.update {
        // Both outcomes clear the notice and progress flags; cloudWiped is true only without a
        // problem.
        it.copy(
            syncNotice = false,
            deletingCloud = false,
            cloudWiped = problem == null,
            problem =
                when (problem) {
                    null -> null
                    // Other problems get the generic failure message.
                    SyncProblem.OTHER_ACCOUNT -> SettingsStrings.CLOUD_OTHER_ACCOUNT
                    else -> SettingsStrings.CLOUD_DELETE_FAILED
                },
        )
    }
}
