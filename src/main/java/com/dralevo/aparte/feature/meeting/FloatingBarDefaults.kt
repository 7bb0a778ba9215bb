package com.dralevo.aparte.feature.meeting

/** Out-of-the-box bar shape. */
object FloatingBarDefaults {
    /**
     * Default for the bar's line count.
     */
    const val LINES = 4
}
