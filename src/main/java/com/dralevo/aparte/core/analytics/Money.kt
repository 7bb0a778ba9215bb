package com.dralevo.aparte.core.analytics

/** An amount of money with its currency. */
data class Money(
    val amount: Double,
    val currency: String,
)
