package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.sync.SyncControl

/**
 * Always disables sync; there is no enable path here.
 */
private suspend fun setSync(cloud: SyncControl) {
    cloud.disable()
}
