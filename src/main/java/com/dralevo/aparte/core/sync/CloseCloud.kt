package com.dralevo.aparte.core.sync

/** Closes the given cloud sync. */
internal suspend fun closeCloud(cloud: CloudSync) {
	// Any exception thrown by close propagates to the caller unchanged.
	cloud.close()
}
