package com.dralevo.aparte.core.sync

/**
 * The leading dot hides the folder in Unix-style directory listings.
 */
object SyncStaging {
	/** The name of the sync staging folder. */
	const val FOLDER = ".sync"
}
