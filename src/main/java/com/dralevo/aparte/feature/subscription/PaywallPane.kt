package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import com.dralevo.aparte.ui.designsystem.Mac
import kotlinx.datetime.TimeZone

/**
 * Renders the presenter's state as the subscription paywall. The copy is rebuilt from the
 * current state, the supplied `now` and the clock `timeZone` whenever the state changes.
 */
@Composable
fun PaywallPane(
    presenter: PaywallPresenter,
    window: String,
    timeZone: TimeZone,
    now: () -> Long,
    modifier: Modifier = Modifier,
) {
    val state by presenter.state.collectAsState()
    // Keyed on state only, so `now()` is read once per state change: time-based copy stays as
    // first computed until the state changes, and a new `timeZone` alone does not rebuild it.
    val texts = remember(state) { PaywallCopy.texts(state, now(), timeZone) }
    val c = Mac.colors

    PaywallLayout(
        hero = @androidx.compose.runtime.Composable { paywallHero() },
        intro = @androidx.compose.runtime.Composable { paywallIntro(texts) },
        phase = @androidx.compose.runtime.Composable { paywallPhase(texts, presenter, state) },
        footer = @androidx.compose.runtime.Composable { paywallFooter(texts, presenter, window, state) },
        modifier = modifier
            .fillMaxSize()
            .background(c.windowBackground)
            .testTag("paywall"),
    )
}

/** Lays out the four sections in one multi-content layout. */
@Composable
private fun PaywallLayout(
    hero: @Composable () -> Unit,
    intro: @Composable () -> Unit,
    phase: @Composable () -> Unit,
    footer: @Composable () -> Unit,
    modifier: Modifier,
) {
    // Hero and phase take fixed shares of the height; intro and footer use the remaining constraints.
    val measurePolicy = remember {
        // The indices of `measurables` follow the order of `contents` below, so that list and
        // these indices must change together.
        MultiContentMeasurePolicy { measurables, constraints ->
            val height = constraints.maxHeight
            // For example, a maxHeight of 1000 gives the hero 380 and the phase 240.
            val hero = measurables[0].map { it.measure(Constraints.fixed(constraints.maxWidth, (height * 0.38f).toInt())) }
            val intro = measurables[1].map { it.measure(constraints) }
            val phase = measurables[2].map { it.measure(Constraints.fixed(constraints.maxWidth, (height * 0.24f).toInt())) }
            val footer = measurables[3].map { it.measure(constraints) }
            layout(constraints.maxWidth, height) {
                var y = 0
                // Children stack top to bottom in slot order. A slot that emits several children
                // stacks them in emission order.
                for (placeable in hero + intro + phase + footer) {
                    placeable.placeRelative(0, y)
                    y += placeable.height
                }
            }
        }
    }
    Layout(
        contents = listOf(hero, intro, phase, footer),
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
