package com.dralevo.aparte.feature.subscription

/** A warning text together with the tone it is shown in. */
data class SummaryWarning(val text: String, val tone: SummaryTone)
