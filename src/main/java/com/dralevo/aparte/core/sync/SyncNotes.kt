package com.dralevo.aparte.core.sync

/** The notes tree, read and written as bytes by path. */
interface SyncNotes {
	/** Each file present locally with its size and modification time. */
	fun files(): List<SyncFile>

	/** The whole file's content, or null when it does not exist. */
	fun read(path: String): ByteArray?

	/** Up to [length] bytes at [offset], or null. */
	fun read(path: String, offset: Long, length: Int): ByteArray?

	fun write(path: String, bytes: ByteArray)

	/**
	 * Adds to the existing content, whereas write replaces the file whole.
	 */
	fun append(path: String, bytes: ByteArray)

	/**
	 * Both paths are within the notes tree.
	 */
	fun move(from: String, to: String)

	fun delete(path: String)

	/** The SHA-256 of the file's content, or null when it does not exist. */
	fun sha256(path: String): ByteArray? = read(path)?.let { Codec.sha256(it) }
}
