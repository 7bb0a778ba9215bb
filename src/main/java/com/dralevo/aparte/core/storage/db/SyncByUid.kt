/*
 * Seven-field value row compared by value; group_uid may be null, locked is a Long.
 */
package com.dralevo.aparte.core.storage.db

data class SyncByUid(val uid: String, val title: String, val kind: String, val created_at: Long, val updated_at: Long, val group_uid: String?, val locked: Long)
