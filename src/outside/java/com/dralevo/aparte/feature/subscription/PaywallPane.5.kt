/*
 * Builds the plan-selection part of the paywall: a LazyListScope extension lists every plan card
 * from a loaded UiState inside one rounded panel, and a one-time pane shows a header, a single
 * purchase row and, when needed, a help footnote in a scrolling column. Both read only from
 * UiState.Loaded, send taps back to PaywallViewModel, and use canBuy to enable rows.
 */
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

/**
 * Emits one lazy item for all plans rather than one per plan, so the rows share a single clipped
 * background.
 */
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
            // Dividers appear only between rows. With three plans, indexes 1 and 2 each draw one
            // above their row, giving two dividers and none at the top or bottom.
            state.plans.forEachIndexed { index, card ->
                if (index > 0) HorizontalDivider(color = Mac.colors.separator)
                // Tapping a row passes that card's plan to select, and the row is disabled while
                // canBuy is false.
                PlanRow(card, enabled = state.canBuy) { viewModel.select(card.plan) }
            }
        }
    }
}

// ── The one-time path ──────────────────────────────────────────────────────────

@Composable
private fun OneTimePane(state: UiState.Loaded, viewModel: PaywallViewModel) {
    // Matches by text: the bug-report message is resolved in the current locale and looked up in
    // errorMessages. The help footnote shows only if the view model put that exact resource text
    // there.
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
                // This card is built here, not taken from state.plans. It is always selected and
                // never current, and a tap calls buy directly rather than select.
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
        // The footnote follows the purchase panel only while the matching error message is
        // present.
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
