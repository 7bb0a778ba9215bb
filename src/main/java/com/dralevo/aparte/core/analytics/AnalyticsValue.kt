/*
 * Models the value kinds an analytics event can carry, each exposing a text form.
 */
package com.dralevo.aparte.core.analytics

/**
 * text uses toString, so Decimal(1.0) gives "1.0".
 */
sealed interface AnalyticsValue { val text: String; data class Text(val value: String) : AnalyticsValue { override val text = value }
    data class Integer(val value: Long) : AnalyticsValue { override val text = value.toString() }
    data class Flag(val value: Boolean) : AnalyticsValue { override val text = value.toString() }
    data class Decimal(val value: Double) : AnalyticsValue { override val text = value.toString() } }
