package com.dralevo.aparte.core.session

/**
 * What the caption bar looks like.
 *
 * @property show Whether the bar is shown.
 * @property lines How many lines the bar shows.
 * @property opacity The bar's opacity, in percent.
 */
data class BarPreferences(
    val show: Boolean = true,
    val lines: Int = DEFAULT_LINES,
    val opacity: Int = DEFAULT_OPACITY,
) {
    companion object {
        const val DEFAULT_LINES = 4
        const val DEFAULT_OPACITY = 85
        /**
         * Lines may be any count from 2 to 8, but opacity only one of three values.
         */
        val LINES = 2..8
        val OPACITIES = listOf(70, 85, 100)
    }
}
