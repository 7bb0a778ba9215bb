package com.dralevo.aparte.core.sync.mac

/** Wire handler for a zone deletion: no wire event needs handling. */
internal class MacCloudSyncDeleteZone3 {
    /**
     * Every wire event is ignored.
     */
    suspend operator fun invoke(wire: MacCloudSync.Wire) = Unit
}
