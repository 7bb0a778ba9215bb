package com.dralevo.aparte.core.sync

/** A local file with its size and modification time. */
class SyncFile(
	val path: String,
	val size: Long,
	val modifiedAt: Long,
)
