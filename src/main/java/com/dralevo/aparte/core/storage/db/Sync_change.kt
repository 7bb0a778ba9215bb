/*
 * Pairs an entity string with a uid; two instances are equal when both match.
 */
package com.dralevo.aparte.core.storage.db

data class Sync_change(val entity: String, val uid: String)
