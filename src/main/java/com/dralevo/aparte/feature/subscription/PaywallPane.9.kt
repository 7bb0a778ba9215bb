package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.PushButton

@Composable
private fun PhaseRetry(presenter: PaywallPresenter) {
    PushButton(
        SubscriptionStrings.RETRY,
        presenter::retry,
        Modifier.testTag("paywall.retry"),
        telemetryElement = ElementId.RETRY_PLANS,
    )
}

@Composable
private fun PhaseRetryOrAccount(presenter: PaywallPresenter) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Reports the same RETRY_PLANS element as PhaseRetry, so telemetry cannot tell the two
        // phases apart; only the retry-only button carries the "paywall.retry" tag.
        PushButton(
            SubscriptionStrings.RETRY,
            presenter::retry,
            telemetryElement = ElementId.RETRY_PLANS,
        )
        PushButton(
            SubscriptionStrings.OPEN_ACCOUNT,
            presenter::openAccount,
            Modifier.testTag("paywall.account"),
            primary = true,
            telemetryElement = ElementId.OPEN_APPLE_ACCOUNT,
        )
    }
}

/**
 * Needs state because the web branch reads restoring and key entry receives it.
 */
@Composable
private fun PhasePending(state: PaywallUiState, presenter: PaywallPresenter) {
    // The actions offered depend on how the store completes the purchase.
    when {
        // Checked before web, so a store flagged as both license and web gets key entry, not the
        // payment buttons.
        StoreVoice.license -> {
            KeyEntry(state, presenter)
        }
        StoreVoice.web -> {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PushButton(
                    SubscriptionStrings.BACK_TO_PLANS,
                    presenter::backToPlans,
                    telemetryElement = ElementId.BACK_TO_PLANS,
                )
                // Disabled while a payment check is already running.
                val paid = if (state.restoring) SubscriptionStrings.CHECKING else SubscriptionStrings.PAID
                PushButton(
                    paid,
                    presenter::checkPayment,
                    Modifier.testTag("paywall.paid"),
                    primary = true,
                    enabled = !state.restoring,
                    telemetryElement = ElementId.CHECK_PAYMENT,
                )
            }
        }
        else -> {
            // Any store that is neither license nor web is only offered an acknowledgement.
            PushButton(
                SubscriptionStrings.GOT_IT,
                presenter::acknowledgePending,
                telemetryElement = ElementId.ACKNOWLEDGE_PENDING,
            )
        }
    }
}
