package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.MeasureStage

/**
 * Test tags of the developer measurement panes, kept in one place so elements and
 * their probes use the same names.
 */
internal object MeasurementsTags {

    const val PANE = "measurements"

    /**
     * Probes must build tags with these same functions. Rows use stage.key, and capture tags use
     * the raw channel string.
     */
    fun row(stage: MeasureStage): String = "measurements-${stage.key}"

    fun capture(channel: String): String = "measurements-capture-$channel"
}
