package com.dralevo.aparte.core.session

/** Device thermal pressure levels. */
enum class ThermalState {
    /**
     * Declared from lowest to highest pressure, so ordinal order follows severity.
     */
    NOMINAL,
    FAIR,
    SERIOUS,
    CRITICAL,
}
