/*
 * Wraps a Long meeting key in its own type, which the compiler can represent as a plain Long.
 */
package com.dralevo.aparte.core.model

@JvmInline
value class MeetingId(val value: Long)
