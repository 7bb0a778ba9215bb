package com.dralevo.aparte.core.storage

/** Limits for meeting titles. */
object MeetingTitles {
    /** The longest title stored. */
    const val MAX = 500
}
