/*
 * Stored sync key state kept as immutable fields; a changed state is built as a new instance with
 * copy.
 */
package com.dralevo.aparte.core.sync

/** The stored state of the sync key. */
class SyncKeyState(
	val key: ByteArray? = null,
	val sealing: Boolean = false,
	val wrapped: String? = null,
	val upload: Boolean = false,
	val delete: Boolean = false,
	val systemFields: ByteArray? = null,
	val remote: String? = null,
	val rekey: Boolean = false,
) {
	/**
	 * Each argument defaults to the current value, so copy(upload = true) changes only upload; the
	 * key and systemFields arrays are passed on by reference, not cloned.
	 */
	fun copy(
		key: ByteArray? = this.key,
		sealing: Boolean = this.sealing,
		wrapped: String? = this.wrapped,
		upload: Boolean = this.upload,
		delete: Boolean = this.delete,
		systemFields: ByteArray? = this.systemFields,
		remote: String? = this.remote,
		rekey: Boolean = this.rekey,
	): SyncKeyState = SyncKeyState(key, sealing, wrapped, upload, delete, systemFields, remote, rekey)
}
