package com.dralevo.aparte.feature.subscription

/** A button the summary asks for; [SubscriptionSummary.actionLabel] is its words. */
enum class SummaryAction { MANAGE, UPDATE_PAYMENT }
