/*
 * Supplies resize-handle labels: localized widen and narrow names, re-read on each access, and a
 * width readout.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.Dp
import com.dralevo.aparte.core.common.localized
import kotlin.math.roundToInt

object ResizeHandleStrings {
    val WIDER: String get() = localized("Aumentar", "Increase")
    val NARROWER: String get() = localized("Diminuir", "Decrease")
    /**
     * Rounds the dp value to whole points, e.g. 240.6 dp gives "241 pt".
     */
    fun width(width: Dp): String = "${width.value.roundToInt()} pt"
}
