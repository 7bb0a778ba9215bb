package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Linear progress bar; [fraction] is clamped to 0..1.
 */
@Composable
fun ProgressBar(fraction: Float, modifier: Modifier = Modifier) {
    // fillMaxWidth only accepts a fraction from 0 to 1, so the value is clamped once and the same
    // number feeds both the fill width and the progress semantics.
    val clamped = fraction.coerceIn(0f, 1f)
    // Progress semantics are attached to the track; the fill bar carries none.
    Box(
        modifier
            .height(6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(Mac.colors.quaternaryLabel)
            .semantics(mergeDescendants = false) { progressBarSemantics(clamped, this) },
    ) {
        // The fill spans the clamped fraction of the track, so 0.25 on a 200dp track draws 50dp.
        // Its own clip rounds the leading edge of the fill to match the track.
        Box(
            Modifier.fillMaxHeight()
                .fillMaxWidth(clamped)
                .clip(RoundedCornerShape(3.dp))
                .background(Mac.colors.accent),
        )
    }
}

/** Recording indicator dot: red when [active], tertiary label colour otherwise. */
@Composable
fun RecordingDot(active: Boolean, modifier: Modifier = Modifier) {
    val color = if (active) Mac.colors.red else Mac.colors.tertiaryLabel
    Box(modifier.size(10.dp).clip(CircleShape).background(color))
}

/**
 * Reads and writes go through the MutableState, so composables that read the value recompose after
 * a setter changes it.
 */
internal fun actionMenuHighlighted(highlighted: MutableState<Int>) = highlighted.value

internal fun setActionMenuHighlighted(highlighted: MutableState<Int>, value: Int) {
    highlighted.value = value
}

internal fun actionMenuExpanded(expanded: MutableState<Int>) = expanded.value

internal fun setActionMenuExpanded(expanded: MutableState<Int>, value: Int) {
    expanded.value = value
}

internal fun actionMenuInner(inner: MutableState<Int>) = inner.value

internal fun setActionMenuInner(inner: MutableState<Int>, value: Int) {
    inner.value = value
}

private fun headingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

private fun switchLabelSemantics(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

/**
 * Accessibility services announce the segment as selected or not from this flag.
 */
private fun segmentSelectedSemantics(isSelected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = isSelected
}

private fun groupedPickerLabelSemantics(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

private fun groupedPickerRowSemantics(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}
