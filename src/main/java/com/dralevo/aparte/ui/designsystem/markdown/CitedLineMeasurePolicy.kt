package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

/** The cited line's measure, on the `MultiContentMeasurePolicy` seam (three heterogeneous content
 *  lists). The decision that matters: whether the cluster sits **beside** the text (right-aligned at
 *  the row's end) or **wraps** onto rows beneath the text. The cluster sits beside when there are no
 *  pills, the width is unbounded, or the pill row plus a gap takes at most [CITE_BESIDE_FRACTION] of
 *  the room after the marker. Otherwise its pills flow in rows within that room, starting under the text. */
internal object CitedLineMeasurePolicy : MultiContentMeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val lead = measurables[0]
        val words = measurables[1]
        val cite = measurables[2]

        val gap = CITE_GAP.roundToPx()
        val lineGap = CITE_LINE_GAP.roundToPx()
        // Zero minimums keep the fillMaxWidth minimum from stretching each child to the full row.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)

        // Leading marker(s): natural width, left at x=0.
        val leads: List<Placeable> = lead.map { it.measure(loose) }
        // The gap is added only when a marker exists, so unmarked text starts at x=0.
        val leadWidth = leads.maxOfOrNull { it.width }?.plus(gap) ?: 0

        // The row's trailing width — the room both the text's wrap and a beside cluster share.
        val room = if (constraints.hasBoundedWidth) max(constraints.maxWidth - leadWidth, 0) else Int.MAX_VALUE

        // Natural pills against the room: their joined width decides beside-vs-wrap.
        val pills = cite.map { it.measure(loose.copy(maxWidth = if (room == Int.MAX_VALUE) loose.maxWidth else room)) }
        val side = pills.sumOf { it.width } + gap * (pills.size - 1).coerceAtLeast(0)
        // Unbounded width always counts as beside. With 300 px of room the limit is 120 px; pills
        // of 40 and 30 px give side 76, and 76 + 6 = 82 fits.
        val beside = pills.isEmpty() || room == Int.MAX_VALUE || side + gap <= room * CITE_BESIDE_FRACTION
        // The text wraps against only what the beside cluster leaves free; the wrap case gets the
        // whole room.
        val textRoom = if (beside && pills.isNotEmpty() && room != Int.MAX_VALUE) room - side - gap else room

        // Int.MAX_VALUE marks unbounded room and maps back to the incoming max width.
        val bodies: List<Placeable> = words.map { it.measure(loose.copy(maxWidth = if (textRoom == Int.MAX_VALUE) loose.maxWidth else textRoom)) }
        val wordsWidth = bodies.maxOfOrNull { it.width } ?: 0
        val wordsHeight = bodies.maxOfOrNull { it.height } ?: 0

        // Beside: the cluster flows as one natural row (`pills`), right-aligned. Wrap: a greedy row
        // wrap of the pills within the room, below the text.
        val rows = mutableListOf<MutableList<Placeable>>()
        if (beside) {
            if (pills.isNotEmpty()) {
                rows += pills.toMutableList()
            }
        } else {
            for (pill in pills) {
                val target = rows.lastOrNull()
                // Summed widths plus one gap per pill already in the row include the gap before
                // the new pill. A pill that fits in no row starts its own.
                if (target != null && target.sumOf { it.width } + gap * target.size + pill.width <= room) {
                    target += pill
                } else {
                    rows += mutableListOf(pill)
                }
            }
        }
        val rowHeights = rows.map { row -> row.maxOf { it.height } }
        val citeStackHeight = rowHeights.sum() + lineGap * (rows.size - 1).coerceAtLeast(0)
        val leadHeight = leads.maxOfOrNull { it.height } ?: 0

        val rowHeight = if (beside) {
            max(leadHeight, max(wordsHeight, citeStackHeight))
        } else {
            max(leadHeight, wordsHeight) + lineGap + citeStackHeight
        }
        // A bounded row always takes the full width, so the beside cluster ends flush at the right
        // edge.
        val totalWidth = when {
            constraints.hasBoundedWidth -> constraints.maxWidth
            pills.isNotEmpty() -> leadWidth + wordsWidth + side + gap
            else -> leadWidth + wordsWidth
        }

        return layout(totalWidth, rowHeight.coerceIn(constraints.minHeight, constraints.maxHeight)) {
            leads.forEach { it.placeRelative(0, 0) }
            bodies.forEach { it.placeRelative(leadWidth, 0) }
            if (beside) {
                var cx = totalWidth - side
                for (pill in pills) {
                    pill.placeRelative(cx, 0)
                    cx += pill.width + gap
                }
            } else {
                // Wrapped rows start below the taller of marker and text, indented to where the
                // text starts.
                var cy = max(leadHeight, wordsHeight) + lineGap
                for ((ri, row) in rows.withIndex()) {
                    var cx = leadWidth
                    for (pill in row) {
                        pill.placeRelative(cx, cy)
                        cx += pill.width + gap
                    }
                    cy += rowHeights[ri] + lineGap
                }
            }
        }
    }
}
