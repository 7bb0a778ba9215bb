/*
 * Three insight modes: off, on demand, or automatic.
 */
package com.dralevo.aparte.ai.skills

enum class InsightMode {
    OFF,

    ON_DEMAND,

    AUTOMATIC,
}
