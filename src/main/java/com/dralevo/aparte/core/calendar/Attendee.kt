/*
 * Describes one event attendee; the reply is kept as a Response id string.
 */
package com.dralevo.aparte.core.calendar

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing value becomes null, NONE's id or false.
 */
@Serializable
data class Attendee(
    val name: String? = null,
    val email: String? = null,
    val response: String = Response.NONE.id,
    val self: Boolean = false,
)
