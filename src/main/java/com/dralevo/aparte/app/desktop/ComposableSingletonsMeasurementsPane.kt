package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Linha de cabeçalho da tabela de medições. */
internal object ComposableSingletonsMeasurementsPane {
    /**
     * Relative header column widths: stage 3, each statistic 1, target 2.2, N 0.6.
     */
    @JvmField
    val lambda: @Composable() (RowScope.() -> Unit) = {
        Cell(MeasurementsStrings.STAGE, 3f, header = true, stage = true)
        listOf(MeasurementsStrings.LAST, MeasurementsStrings.MEDIAN, "p95", MeasurementsStrings.MAX).forEach {
            Cell(it, 1f, header = true)
        }
        Cell(MeasurementsStrings.TARGET, 2.2f, header = true)
        Cell("N", 0.6f, header = true)
    }
}
