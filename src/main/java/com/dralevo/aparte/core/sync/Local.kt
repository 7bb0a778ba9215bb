package com.dralevo.aparte.core.sync

/**
 * Found carries its record; Missing and Skip carry nothing.
 */
sealed interface Local {
    /** The store knows the record. */
    class Found(val record: LocalRecord) : Local

    /** The store does not know the record. */
    data object Missing : Local

    /** The store gives no answer for the record; this is not the same as missing. */
    data object Skip : Local
}
