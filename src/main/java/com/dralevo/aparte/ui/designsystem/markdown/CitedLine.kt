package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp

/** Horizontal gap between the marker / body and between citation pills, and the vertical gap to a
 *  wrapped citation row. The citations sit to the right of the line when they take at most
 *  [CITE_BESIDE_FRACTION] of the room and wrap below it otherwise. */
internal val CITE_GAP = 6.dp
/**
 * Vertical gap the measure policy leaves between the text and the first wrapped pill row, and
 * between wrapped rows.
 */
internal val CITE_LINE_GAP = 2.dp
/**
 * With 300 px of room, the pills plus one gap must fit in 120 px to stay beside.
 */
internal const val CITE_BESIDE_FRACTION = 0.4f

/** One line of cited prose. A row splits into three regions: the leading [marker] (a list bullet /
 *  ordinal), the flowing [text] (word-wrapped across whatever width remains), and the [citations]
 *  cluster (the trailing reference pills). Because text and citations are siblings (not concatenated
 *  runs), the cluster sits at the row's right when it's short and wraps to the line below when it isn't.
 *
 *  This layout only positions the three regions; it places no visual chrome of its own. */
@Composable
fun CitedLine(
    modifier: Modifier = Modifier,
    marker: (@Composable () -> Unit)? = null,
    text: @Composable () -> Unit,
    citations: @Composable () -> Unit,
) {
    // An absent marker becomes an empty slot, so the three content lists keep their order: marker,
    // text, citations.
    val markerSlot: @Composable () -> Unit = marker ?: {}
    Layout(
        contents = listOf(markerSlot, text, citations),
        modifier = modifier.fillMaxWidth(),
        measurePolicy = CitedLineMeasurePolicy,
    )
}
