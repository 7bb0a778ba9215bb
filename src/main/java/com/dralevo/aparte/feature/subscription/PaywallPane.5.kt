package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.R
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormDefaults
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.tracked

private fun androidx.compose.foundation.lazy.LazyListScope.plans(
    state: UiState.Loaded,
    viewModel: PaywallViewModel,
) {
    item {
        Column(
            Modifier
                .testTag(PaywallTags.PLANS)
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.panel))
                .background(FormDefaults.fill),
        ) {
            // The divider goes only between rows. An empty plan list leaves an empty panel.
            state.plans.forEachIndexed { index, card ->
                if (index > 0) HorizontalDivider(color = Mac.colors.separator)
                // No row responds while canBuy is false.
                PlanRow(card, enabled = state.canBuy) { viewModel.select(card.plan) }
            }
        }
    }
}

// ── The one-time path ──────────────────────────────────────────────────────────

@Composable
private fun OneTimePane(state: UiState.Loaded, viewModel: PaywallViewModel) {
    // The help footnote keys off an exact match between this localized string and an entry in
    // errorMessages, so both must come from the same resource in the same locale or the footnote
    // never shows.
    val report = stringResource(R.string.paywallOneTimeReportBug) in state.status.errorMessages
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            Header(R.string.paywallOneTimeHeadline, R.string.paywallOneTimeDetail)
        }
        item {
            Column(
                Modifier
                    .testTag(PaywallTags.PURCHASE)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.panel))
                    .background(FormDefaults.fill)
                    .padding(
                        horizontal = 16.dp,
                        vertical = 14.dp,
                    ),
            ) {
                // The row is always drawn selected and never current, so it stays enabled whenever
                // canBuy holds, and a tap buys at once instead of selecting. Without oneTimePrice
                // the price falls back to the bundled string.
                PlanRow(
                    card = PlanCard(
                        plan = PaywallPlan.ONE_TIME,
                        name = stringResource(R.string.paywallOneTimePlanName),
                        detail = stringResource(R.string.paywallOneTimePlanDetail),
                        price = state.oneTimePrice ?: stringResource(R.string.paywallOneTimePlanPrice),
                        per = stringResource(R.string.paywallOneTimePlanPer),
                        badge = null,
                        cta = "",
                        selected = true,
                        current = false,
                    ),
                    enabled = state.canBuy,
                    onSelect = viewModel::buy,
                )
            }
        }
        if (report) {
            item {
                Label(
                    stringResource(R.string.paywallOneTimeReportBugHelp),
                    Mac.type.footnote,
                    Mac.colors.secondaryLabel,
                )
            }
        }
    }
}

// ── The plans ──────────────────────────────────────────────────────────────────

// One selectable plan; the user's current plan can't be selected again.
@Composable
private fun PlanRow(card: PlanCard, enabled: Boolean, onSelect: () -> Unit) {
    // This tap is tracked as SELECT_PLAN even when the row is the one-time buy button.
    val select = tracked(ElementId.SELECT_PLAN, onSelect)
    val c = Mac.colors
    val shape = RoundedCornerShape(Radius.panel)
    // Modifier order matters here. The focus ring comes before clip so the clip does not cut it.
    // Clip comes before background and selectable so the fill and ripple follow the rounded shape.
    // Padding comes last so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PaywallTags.plan(card.plan))
            .focusRing(shape)
            .clip(shape)
            .background(if (card.selected) c.accent.copy(alpha = 0.12f) else FormDefaults.fill)
            .then(if (card.selected) Modifier.border(1.5.dp, c.accent, shape) else Modifier)
            .selectable(
                selected = card.selected,
                enabled = enabled && !card.current,
                role = Role.RadioButton,
                onClick = select,
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Radio(card.selected)
        // The weight gives this column all leftover width, which keeps the price column at the
        // trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Label(card.name, Mac.type.headline)
                // The badge is blue on the current plan and green otherwise.
                card.badge?.let { Badge(it, tone = if (card.current) c.blue else c.green) }
            }
            Label(card.detail, Mac.type.footnote, c.secondaryLabel)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Price and period each stay on one line, so long text takes width from the weighted
            // column instead of wrapping.
            Label(card.price, Mac.type.title3.copy(fontWeight = FontWeight.Bold), maxLines = 1)
            Label(card.per, Mac.type.footnote, c.secondaryLabel, maxLines = 1)
        }
    }
}

@Composable
private fun Radio(selected: Boolean) {
    val c = Mac.colors
    Box(
        modifier = Modifier
            .size(22.dp)
            .border(
                width = 1.5.dp,
                color = if (selected) c.accent else c.fax,
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When selected, a 12 dp dot is centred in the 22 dp ring.
        if (selected) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(c.accent),
            )
        }
    }
}

@Composable
private fun Badge(text: String, tone: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.pin))
            .background(tone.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Label(text, Mac.type.caption2.copy(fontWeight = FontWeight.SemiBold), tone)
    }
}
