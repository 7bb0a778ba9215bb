package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LargeButton
import com.dralevo.aparte.ui.designsystem.LinkLine
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * The paywall footer: plan summary and buy button, close button, fine print,
 * optional note, and the license-key, restore, terms and privacy actions.
 */
@Composable
private fun Footer(
    state: PaywallUiState,
    texts: PaywallTexts,
    presenter: PaywallPresenter,
    window: String?,
) {
    val c = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 32.dp, top = 12.dp, end = 32.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (state.showsPlans) {
            Label(
                texts.summary, Mac.type.callout.copy(textAlign = TextAlign.Center),
                c.label, Modifier.widthIn(max = 460.dp),
            )
            // Buying is enabled only in the READY phase, so a second tap while a purchase is
            // underway does nothing. The window value is passed through to presenter.buy
            // unchanged.
            LargeButton(
                title = texts.cta,
                onClick = { presenter.buy(window) },
                modifier = Modifier.widthIn(min = 300.dp).testTag("paywall.cta"),
                enabled = state.phase == PaywallPhase.READY,
                element = ElementId.BUY_PLAN,
            )
        }
        // Close is always shown, even when plans are hidden, so the paywall can still be
        // dismissed.
        PushButton(texts.close, onClick = presenter::close, element = ElementId.CLOSE_PLANS, modifier = Modifier.testTag("paywall.close"))
        // The fine print follows the close button and appears only alongside the plans.
        if (state.showsPlans) {
            Label(texts.fine, Mac.type.caption.copy(textAlign = TextAlign.Center), c.secondaryLabel, Modifier.widthIn(max = 460.dp))
        }
        // The note row is omitted when texts.note is null.
        texts.note?.let { note ->
            // The note carries its own accessibility semantics.
            Label(
                note, Mac.type.footnote.copy(textAlign = TextAlign.Center), c.secondaryLabel,
                Modifier.testTag("paywall.note").semantics { footerNoteSemantics(this) },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Key entry is hidden entirely while a purchase is PENDING and is shown only when
            // StoreVoice.license is set. During BUYING or LOADING it stays visible but disabled.
            if (StoreVoice.license && state.phase != PaywallPhase.PENDING) {
                TextAction(
                    SubscriptionStrings.HAVE_KEY,
                    enabled = state.phase != PaywallPhase.BUYING && state.phase != PaywallPhase.LOADING,
                    element = ElementId.ENTER_LICENSE_KEY,
                    modifier = Modifier.testTag("paywall.haveKey"),
                    onClick = presenter::enterKey,
                )
            }
            // Restore is disabled while a restore is running or a purchase is BUYING. Its label
            // switches to the restoring text so the disabled state reads as progress.
            TextAction(
                if (state.restoring) SubscriptionStrings.RESTORING else SubscriptionStrings.RESTORE,
                enabled = !state.restoring && state.phase != PaywallPhase.BUYING,
                element = ElementId.RESTORE_PURCHASES,
                modifier = Modifier.testTag("paywall.restore"),
                onClick = presenter::restore,
            )
            // Terms and privacy footnote links.
            LinkLine("", SubscriptionStrings.TERMS, SubscriptionStrings.termsUrl(), style = Mac.type.footnote, element = ElementId.OPEN_TERMS)
            LinkLine("", SubscriptionStrings.PRIVACY, SubscriptionStrings.privacyUrl(), style = Mac.type.footnote, element = ElementId.OPEN_PRIVACY_POLICY)
        }
    }
}
