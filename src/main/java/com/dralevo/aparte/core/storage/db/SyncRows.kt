/*
 * Six-field value row, equal only when every field matches; group_uid may be null.
 */
package com.dralevo.aparte.core.storage.db

data class SyncRows(val uid: String, val title: String, val kind: String, val created_at: Long, val updated_at: Long, val group_uid: String?)
