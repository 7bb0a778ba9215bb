package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.licensing.PlanId

/** One selectable plan as the UI reads it. */
data class PlanCard(
    val plan: PlanId,
    val name: String,
    val badge: String?,
    val current: Boolean,
    val selected: Boolean,
    val detail: String,
    val price: String,
    val per: String,
)
