package com.dralevo.aparte.licensing

/** The unit a store period is measured in, with its length in days. */
enum class PeriodUnit(val days: Int) {
    DAY(1),
    WEEK(7),
    /**
     * Twelve months count as 360 days, five short of YEAR.
     */
    MONTH(30),
    YEAR(365),
}
