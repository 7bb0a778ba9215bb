package com.dralevo.aparte.core.sync

/** How a cloud zone was lost. */
enum class ZoneLoss {
	/**
	 * Each value names a distinct way a zone can be lost.
	 */
	DELETED,
	PURGED,
	RESET,
}
