package com.dralevo.aparte.feature.subscription

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac

// Picks the screen content for each paywall phase.
@Composable
private fun Phase(
    state: PaywallUiState,
    texts: PaywallTexts,
    presenter: PaywallPresenter,
): Unit {
    val colors = Mac.colors
    when (state.phase) {
        PaywallPhase.LOADING -> Loading()

        // READY and BUYING share the plan list, but cards accept taps only in READY, so no second
        // purchase can start while one is in progress.
        PaywallPhase.READY, PaywallPhase.BUYING -> Plans(
            cards = texts.cards,
            enabled = state.phase == PaywallPhase.READY,
            onSelect = remember(presenter) { presenter::select },
        )

        PaywallPhase.DONE -> Panel(
            glyph = Glyph.CHECK,
            tint = colors.green,
            title = SubscriptionStrings.DONE_TITLE,
            body = texts.done,
        ) {
            // A caller-supplied onDone takes over the action; without one, the paywall reloads.
            TextLink(SubscriptionStrings.DONE_ACTION) { texts.onDone?.let { it() } ?: presenter.reload() }
        }

        PaywallPhase.PENDING -> Panel(
            glyph = Glyph.INFO,
            tint = colors.blue,
            title = SubscriptionStrings.PENDING_TITLE,
            body = SubscriptionStrings.PENDING_BODY,
        ) {
            // Disabled while a restore is running, so taps cannot queue overlapping restores.
            TextLink(SubscriptionStrings.PENDING_ACTION, enabled = !state.restoring) {
                presenter.restore()
            }
        }

        // Only web builds offer a way out of the blocked state; other builds show no action.
        PaywallPhase.NO_PAYMENTS -> if (StoreVoice.web) {
            Panel(
                glyph = Glyph.LOCK,
                tint = colors.secondaryLabel,
                title = SubscriptionStrings.BLOCKED_TITLE,
                body = SubscriptionStrings.BLOCKED_BODY,
            ) {
                TextLink(SubscriptionStrings.BLOCKED_RESUME) {
                    presenter.resume()
                }
            }
        } else {
            Panel(
                glyph = Glyph.LOCK,
                tint = colors.secondaryLabel,
                title = SubscriptionStrings.BLOCKED_TITLE,
                body = SubscriptionStrings.BLOCKED_BODY,
            )
        }

        PaywallPhase.OWNED -> Panel(
            glyph = Glyph.CHECK,
            tint = colors.green,
            title = SubscriptionStrings.OWNED_TITLE,
            body = SubscriptionStrings.OWNED_BODY,
        )

        PaywallPhase.ERROR -> Panel(
            glyph = Glyph.ALERT,
            tint = colors.orange,
            title = SubscriptionStrings.ERROR_TITLE,
            body = SubscriptionStrings.ERROR_BODY,
        ) {
            // Retry reloads from scratch instead of repeating the failed step.
            OutlinedButton(onClick = { presenter.reload() }) { Text("Retry") }
        }
    }
}
