package com.dralevo.aparte.core.analytics

/** A subscription plan. */
enum class PlanName : AnalyticsId { MONTHLY, YEARLY, LIFETIME }
