package com.dralevo.aparte.core.sync

/** Loads and saves the [SyncKeyState]. */
interface SyncKeyStore {
	fun load(): SyncKeyState

	/**
	 * Stores the whole state, so to change one field, save a copy of the loaded state.
	 */
	fun save(state: SyncKeyState)
}
