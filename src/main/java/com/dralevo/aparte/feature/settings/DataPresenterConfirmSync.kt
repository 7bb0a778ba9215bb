package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.sync.SyncControl
import kotlinx.coroutines.flow.update

/** Consenting to the notice enables sync, then clears the notice flag. */
private suspend fun DataPresenter.confirmSync(cloud: SyncControl) {
    cloud.enable()
    // The flag clears only after enable returns normally.
    _state.update { it.copy(syncNotice = false) }
}
