package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.VoiceSummary

/**
 * The defaults describe the starting state: unavailable, no profiles, no rename or deletion
 * pending, not busy and no error.
 */
data class VoiceProfilesUiState(
    /** Whether voice profiles are available at all. */
    val available: Boolean = false,
    val profiles: List<VoiceSummary> = emptyList(),
    /** The profile being renamed, if any. */
    val renaming: VoiceSummary? = null,
    /** The profile pending deletion, if any. */
    val deleting: VoiceSummary? = null,
    /** Deletion of all profiles is pending. */
    val deletingAll: Boolean = false,
    /** An operation is in progress. */
    val busy: Boolean = false,
    /** Message from the last failed operation, if any. */
    val error: String? = null,
)
