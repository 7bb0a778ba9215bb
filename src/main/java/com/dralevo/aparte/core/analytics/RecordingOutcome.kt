package com.dralevo.aparte.core.analytics

/** How a recording ended. */
enum class RecordingOutcome : AnalyticsId { DONE, INTERRUPTED, FAILED }
