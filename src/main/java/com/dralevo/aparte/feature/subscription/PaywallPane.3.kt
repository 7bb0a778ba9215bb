package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextInput

// Key entry section: the license key field, the back-to-plans button and the activate button.
@Composable
private fun KeyEntry(state: PaywallUiState, presenter: PaywallPresenter) {
    // Width is capped at 420dp so the key field does not stretch across wide windows, and children
    // are centred under that cap.
    Column(modifier = Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Every edit goes through editKey, so the state key drives the field and the activate
        // button's enabled check.
        TextInput(
            value = state.key,
            onValueChange = presenter::editKey,
            // Enter activates.
            onSubmit = presenter::activate,
            // Esc backs out to the plan cards.
            onEscape = presenter::acknowledge,
            modifier = Modifier.fillMaxWidth().testTag("paywall.key"),
            placeholder = SubscriptionStrings.KEY_FIELD,
            accessibilityLabel = SubscriptionStrings.KEY_FIELD,
        )
        // The buttons sit side by side, with the same 10dp gap as the column.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Back to plans and the Esc key in the field both call acknowledge, so either route
            // leaves key entry the same way.
            PushButton(SubscriptionStrings.BACK_TO_PLANS, presenter::acknowledge, element = ElementId.BACK_TO_PLANS)
            PushButton(
                // Shows "Activating…" while the activation is in flight.
                label = if (state.activating) SubscriptionStrings.ACTIVATING else SubscriptionStrings.ACTIVATE,
                onClick = presenter::activate,
                modifier = Modifier.testTag("paywall.activate"),
                emphasized = true,
                // Live only with a non-blank key and no activation in flight.
                enabled = !state.activating && state.key.isNotBlank(),
                element = ElementId.ACTIVATE_LICENSE_KEY,
            )
        }
    }
}
