package com.dralevo.aparte.core.sync

/** A directory of text files that sync whole. */
interface SyncFolder {
	/** Every text file held here, keyed by its name. */
	fun read(): Map<String, String>

	/**
	 * Replaces the named file's whole text, since files sync whole.
	 */
	fun write(name: String, text: String)

	fun delete(name: String)

	/** The file's modification time, or null when it is not known. */
	fun modifiedAt(name: String): Long?
}
