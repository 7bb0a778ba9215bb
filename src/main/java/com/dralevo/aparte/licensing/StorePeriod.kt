/*
 * A store period length, counted as value repetitions of the given unit.
 */
package com.dralevo.aparte.licensing

data class StorePeriod(val unit: PeriodUnit, val value: Int)
