package com.dralevo.aparte.core.sync

/** The sync state shown to the user. */
data class SyncStatus(
	val supported: Boolean = false,
	val enabled: Boolean = false,
	val syncing: Boolean = false,
	val lastEpochMs: Long? = null,
	/** Why a pass could not run, or null. */
	val problem: SyncProblem? = null,
)
