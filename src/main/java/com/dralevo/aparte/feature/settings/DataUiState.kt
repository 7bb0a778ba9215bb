package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.RetentionPeriod
import com.dralevo.aparte.core.sync.SyncStatus

/**
 * Screen state for the data settings, where only [path] is required. Sizes, retention, usage and
 * sync start as null. [cloudCopy] is false while [sync] is null or unsupported. A sync that is now
 * disabled but once ran, with lastEpochMs set, still counts as having a cloud copy.
 */
data class DataUiState(
    val path: String,
    val databaseBytes: Long? = null,
    val modelsBytes: Long? = null,
    val meetings: Int = 0,
    val recording: Boolean = false,
    val confirming: Boolean = false,
    val erasing: Boolean = false,
    val erased: Boolean = false,
    val error: String? = null,
    val retention: RetentionPeriod? = null,
    val retentionChange: RetentionChange? = null,
    val usage: Boolean? = null,
    val usageLocked: Boolean = false,
    val sync: SyncStatus? = null,
    val syncConsent: Boolean = false,
    /** A sync operation is in flight. */
    val syncBusy: Boolean = false,
    /** The user asked to erase the cloud copy and it is deleting now. */
    val deletingCloud: Boolean = false,
    /** The cloud copy was erased. */
    val cloudDeleted: Boolean = false,
    /** The last sync failure, if any. */
    val syncError: String? = null,
    /**
     * The user has asked to erase locally and is choosing whether to take the
     * cloud copy with it. Kept apart from [confirming].
     */
    val eraseCloud: Boolean = false,
    /** The passphrase as it is being typed. */
    val syncPassphrase: String = "",
    /** The last passphrase was wrong, and the card should say so. */
    val syncWrong: Boolean = false,
) {
    /** There is a cloud copy to erase. */
    val cloudCopy: Boolean get() = sync?.let { it.supported && (it.enabled || it.lastEpochMs != null) } == true
}
