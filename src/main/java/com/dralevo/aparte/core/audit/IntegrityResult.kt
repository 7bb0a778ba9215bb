package com.dralevo.aparte.core.audit

/**
 * Either Intact or Broken; both report how many events were checked.
 */
sealed interface IntegrityResult {
    val checked: Int

    data class Intact(override val checked: Int) : IntegrityResult

    /** the integrity check failed at [eventId]. */
    data class Broken(override val checked: Int, val eventId: Long, val at: Long) : IntegrityResult
}
