package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Every field is a val. The derived styles below are rebuilt by copy on each read, so they always
 * follow the current headline and subheadline.
 */
@Immutable
data class MacType(
    val largeTitle: TextStyle,
    val title1: TextStyle,
    val title2: TextStyle,
    val title3: TextStyle,
    val headline: TextStyle,
    val body: TextStyle,
    val callout: TextStyle,
    val subheadline: TextStyle,
    val footnote: TextStyle,
    val caption: TextStyle,
    val mono: TextStyle,
) {
    /** Toolbar title: `headline` one size up, semibold, with two more points of line-height. */
    val toolbarTitle: TextStyle
        get() = headline.copy(fontSize = (headline.fontSize.value + 1).sp, fontWeight = FontWeight.SemiBold, lineHeight = (headline.lineHeight.value + 2).sp)

    /** Panel / group section header: `subheadline`, semibold. */
    val sectionTitle: TextStyle
        get() = subheadline.copy(fontWeight = FontWeight.SemiBold)

    /**
     * Larger scale for the long-form reading surfaces. Bumps every size by one point and sets
     * body's line-height to its base line-height plus [READING_LINE].
     */
    fun reading(): MacType {
        val bigger = larger(1)
        // Body line-height is taken from this scale's body, not the bumped one, so it ends at base
        // plus READING_LINE and the one-point bump is dropped. For example, body 13/16 becomes
        // 14/20, not 14/21.
        return bigger.copy(
            body = bigger.body.copy(lineHeight = (body.lineHeight.value + Companion.READING_LINE).sp),
        )
    }

    /** Bumps every style's size + line-height by [points]. */
    fun larger(points: Int): MacType =
        MacType(
            grow(largeTitle, points),
            grow(title1, points),
            grow(title2, points),
            grow(title3, points),
            grow(headline, points),
            grow(body, points),
            grow(callout, points),
            grow(subheadline, points),
            grow(footnote, points),
            grow(caption, points),
            grow(mono, points),
        )

    /**
     * Adds the same number of points to size and line-height, so the gap between them stays fixed.
     * For example, caption 10/13 grown by 2 becomes 12/15. A negative value shrinks the style.
     * Letter spacing is in em, so it follows the new size without being changed.
     */
    private fun grow(style: TextStyle, points: Int): TextStyle =
        style.copy(fontSize = (style.fontSize.value + points).sp, lineHeight = (style.lineHeight.value + points).sp)

    companion object {
        /** Type bump on the reading surfaces — see [reading]. */
        const val READING_POINTS = 1
        /** Extra line-height added to body in [reading]. */
        const val READING_LINE = 4

        /**
         * Full scale: large-title 26, title1 22, title2 17, title3 15, headline 13/bold,
         * body 13/400, callout 12, subheadline 11, footnote 10, caption 10; mono is 12 on
         * the given [mono] family.
         */
        fun of(family: FontFamily, mono: FontFamily = FontFamily.Monospace): MacType =
            MacType(
                largeTitle = style(family, 26, line = 32, tracking = 0.022.em),
                title1 = style(family, 22, line = 26, tracking = (-0.012).em),
                title2 = style(family, 17, line = 22, tracking = (-0.026).em),
                title3 = style(family, 15, line = 20, tracking = (-0.015).em),
                headline = style(family, 13, FontWeight.Bold, line = 16, tracking = (-0.006).em),
                body = style(family, 13, line = 16, tracking = (-0.006).em),
                callout = style(family, 12, line = 15, tracking = 0.em),
                subheadline = style(family, 11, line = 14, tracking = 0.006.em),
                footnote = style(family, 10, line = 13, tracking = 0.012.em),
                caption = style(family, 10, line = 13, tracking = 0.012.em),
                mono = TextStyle(
                    fontSize = 12.sp, fontFamily = mono,
                    lineHeight = 16.sp,
                ),
            )

        // Tracking is given in em, so letter spacing scales with the font size.
        private fun style(
            family: FontFamily, size: Int, weight: FontWeight = FontWeight.Normal,
            line: Int, tracking: TextUnit,
        ): TextStyle =
            TextStyle(
                fontSize = size.sp, fontWeight = weight,
                fontFamily = family, letterSpacing = tracking, lineHeight = line.sp,
            )
    }
}
