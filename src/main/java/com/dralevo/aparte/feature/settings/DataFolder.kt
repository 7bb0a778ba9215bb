package com.dralevo.aparte.feature.settings

/** The app's data in view: where it lives, how big it has grown, and the way there. */
interface DataFolder {
    val path: String
    /**
     * Counted in bytes; a Long holds sizes past about 2 GiB without overflowing.
     */
    fun databaseBytes(): Long
    fun reveal()
}
