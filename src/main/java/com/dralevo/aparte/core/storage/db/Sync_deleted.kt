/*
 * Wraps one uid string, so instances holding the same uid compare equal.
 */
package com.dralevo.aparte.core.storage.db

data class Sync_deleted(val uid: String)
