package com.dralevo.aparte.core.sync

/** The outcome of a write. */
enum class WriteResult {
	/**
	 * Each write reports exactly one of these three outcomes.
	 */
	WRITTEN,

	PARKED,

	DROPPED,
}
