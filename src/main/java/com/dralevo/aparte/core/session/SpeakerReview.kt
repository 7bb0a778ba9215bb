/*
 * Holds a speaker count, a renumbered flag and an optional requested count.
 */
package com.dralevo.aparte.core.session

/**
 * Leaving out requested makes it null.
 */
data class SpeakerReview(val count: Int, val renumbered: Boolean, val requested: Int? = null)
