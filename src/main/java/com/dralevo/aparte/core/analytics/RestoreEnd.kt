package com.dralevo.aparte.core.analytics

/** How a restore attempt ended. */
enum class RestoreEnd : AnalyticsId { RESTORED, NOTHING_FOUND, CANCELLED, FAILED }
