package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Color/dimension accessors for the *children* of a source-list row, reached through
 * [LocalListRowColors].
 *
 * Each value falls back to its resting default, so a label composed outside a row still
 * renders; and [tint] reports the label's color on the emphasized selected row instead of
 * the caller's color.
 */
object ListRowDefaults {
    /** The label ink — the row's label color, or the resting `label` token. */
    val label: Color
        /**
         * Null when no row provides colors, such as for a label outside a source-list row. The
         * palette token is used instead.
         */
        @Composable get() = LocalListRowColors.current?.label ?: Mac.colors.label

    /** The secondary ink — the row's secondary label color, or `secondaryLabel`. */
    val secondaryLabel: Color
        /**
         * Same fallback as label. On the emphasized selected row this is white at 80% alpha.
         */
        @Composable get() = LocalListRowColors.current?.secondaryLabel ?: Mac.colors.secondaryLabel

    /**
     * [color] off the emphasized-selected row, the legible [label] on it.
     */
    @Composable
    fun tint(color: Color): Color =
        if (LocalListRowColors.current?.emphasized == true) label else color

    /** A source-list row's height. */
    val Height: Dp = 30.dp
}
