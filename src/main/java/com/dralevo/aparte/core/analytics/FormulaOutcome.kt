/*
 * Declares three formula outcome constants, each also an AnalyticsId.
 */
package com.dralevo.aparte.core.analytics

enum class FormulaOutcome : AnalyticsId {
    APPLIED,
    FIXED,
    REFUSED;
}
