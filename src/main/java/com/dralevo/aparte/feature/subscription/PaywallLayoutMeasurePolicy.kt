package com.dralevo.aparte.feature.subscription

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Measures the pane's four slots: hero, intro, phase and footer. The
 * footers are measured first and pinned to the bottom, then the phase
 * and intro content; the hero art takes the room that is left.
 */
internal object PaywallLayoutMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Indexes follow the slot order of the content list: hero, intro, phase, footer.
        val heroes = measurables[0]
        val intros = measurables[1]
        val phases = measurables[2]
        val footers = measurables[3]
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // No minimum size, so each child may be narrower and shorter than the pane.
        val loose = Constraints(maxWidth = width)

        // Room goes negative once earlier slots overflow; clamping keeps later constraints valid.
        fun Constraints.upTo(space: Int) = copy(maxHeight = space.coerceAtLeast(0))

        // At 1x density with a height of 800, footers 100, phases 300 and intros 250 leave 150 for
        // the art. That is below the 176 cap and above the 72 minimum, so the hero is drawn.
        val bottom = footers.map { it.measure(loose.upTo(height)) }
        var room = height - bottom.sumOf { it.height }
        val plans = phases.map { it.measure(loose.upTo(room)) }
        room -= plans.sumOf { it.height }
        val text = intros.map { it.measure(loose.upTo(room)) }
        room -= text.sumOf { it.height }

        // The art gets what is left, capped at the hero height, and is
        // dropped when less than the minimum hero height remains.
        val art = room.coerceAtMost(PaywallDefaults.HERO_HEIGHT.dp.roundToPx())
        val top = if (art >= PaywallDefaults.HERO_MIN_HEIGHT.dp.roundToPx()) {
            heroes.map { it.measure(Constraints.fixed(width, art)) }
        } else {
            emptyList()
        }

        return layout(width, height) {
            var y = 0
            // Placement order differs from measure order: hero, intro, then phase, stacked
            // downward.
            for (p in top + text + plans) {
                p.place((width - p.width) / 2, y)
                y += p.height
            }
            var from = height
            // The last footer sits lowest, touching the bottom edge.
            for (p in bottom.asReversed()) {
                from -= p.height
                p.place((width - p.width) / 2, from)
            }
        }
    }
}
