package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.RetentionPeriod

/** A retention period paired with a meeting count. */
data class RetentionChange(
    val period: RetentionPeriod,
    val meetings: Int,
)
