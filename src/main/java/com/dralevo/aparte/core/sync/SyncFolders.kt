package com.dralevo.aparte.core.sync

/** The local folders the sync mirrors, each optional, plus callbacks for merges and changes. */
class SyncFolders(
	val skills: SyncFolder? = null,
	val types: SyncFolder? = null,
	val memory: SyncFolder? = null,
	val templates: SyncFolder? = null,
	val notes: SyncNotes? = null,
	/** Called when a memory file was merged. */
	val memoryMerged: (String, String) -> Unit = { _, _ -> },
	/** Called when a change has been applied. */
	val changed: () -> Unit = {},
)
