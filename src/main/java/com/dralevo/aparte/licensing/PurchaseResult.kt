/*
 * Lists the six results a purchase can end with.
 */
package com.dralevo.aparte.licensing

enum class PurchaseResult { PURCHASED, PENDING, CANCELLED, UNVERIFIED, UNAVAILABLE, FAILED }
