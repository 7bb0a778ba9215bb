package com.dralevo.aparte.core.sync

/** Why sync could not run. */
enum class SyncProblem {
	/**
	 * SyncStatus.problem holds one of these, or null when a pass could run.
	 */
	NOT_ENTITLED,
	NO_ACCOUNT,
	RESTRICTED,
	UNAVAILABLE,
	ACCOUNT_CHANGED,
	OTHER_ACCOUNT,
	CLOUD_DELETED,
	NETWORK,
	QUOTA,
	INCOMPLETE,
	LOCKED,
	NO_KEY,
	KEY_REFUSED,
	FAILED,
}
