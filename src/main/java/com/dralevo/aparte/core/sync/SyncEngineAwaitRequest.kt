package com.dralevo.aparte.core.sync

/** Suspends until a request arrives on the engine's request channel. */
suspend fun SyncEngine.awaitRequest() {
	// The received value is discarded; only its arrival wakes the caller.
	requests.receive()
}
