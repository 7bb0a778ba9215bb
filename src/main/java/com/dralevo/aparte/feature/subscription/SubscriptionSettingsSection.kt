/*
 * Builds the subscription settings pane as one scrolling column whose content follows the
 * presenter's state. On each recomposition, a display summary is worked out from the status, the
 * products and the given time zone. Nearly every control hands its user action back to the
 * presenter; only the cancel action of the key field clears the key here. The presenter then
 * publishes new state, and that new state redraws the pane. A warning banner, the plan rows, the
 * buttons, an optional licence-key section, a transient note, a read-only explanation and a
 * sandbox label appear only when their conditions are met.
 */
package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormDefaults
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.VerticalScrollIndicator
import kotlinx.datetime.TimeZone

// Subscription section of the settings: plan summary, purchase actions, licence key and notes.
@Composable
internal fun SubscriptionSettingsSection(
    presenter: SubscriptionSettingsPresenter,
    timeZone: TimeZone,
) {
    // Collecting the presenter's state flow makes every new emission recompose this section.
    val state by presenter.state.collectAsState()
    // Because the effect is keyed on the presenter, load runs once when the section enters
    // composition and again only if a different presenter instance is passed, not on every
    // recomposition.
    LaunchedEffect(presenter) { presenter.load() }
    // The summary is not remembered, so it is recomputed from the current status and products on
    // every recomposition.
    val summary = SubscriptionSummary.of(state.status, state.products, timeZone)
    val c = Mac.colors
    val scrollState = rememberScrollState()

    // The Box lets the scroll indicator sit on top of the scrolling column rather than scroll with
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp)
                .testTag("subscriptionSettings.section"),
            verticalArrangement = Arrangement.spacedBy(FormDefaults.sectionSpacing),
        ) {
            // The tinted banner renders first, above the plan section, and only when the summary
            // carries a warning.
            summary.warning?.let { Warning(it) }

            FormSection(footer = SubscriptionSettingsStrings.FOOTER) {
                row(SubscriptionSettingsStrings.PLAN) { Value(summary.plan, "subscriptionSettings.plan") }
                row(SubscriptionSettingsStrings.STATUS) { Value(summary.status, "subscriptionSettings.status") }
                row(SubscriptionSettingsStrings.NEXT) { Value(summary.next, "subscriptionSettings.next") }
                item {
                    FormContent {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The action and its label are read into locals so that both can be
                            // checked together; a summary with only one of them shows no action
                            // button.
                            val action = summary.action
                            val actionLabel = summary.actionLabel
                            if (action != null && actionLabel != null) {
                                PushButton(
                                    text = actionLabel,
                                    onClick = { presenter.act(action) },
                                    modifier = Modifier.testTag("subscriptionSettings.action"),
                                    element = action.element,
                                )
                            }
                            // The plans button appears only when the summary supplies its label.
                            summary.plans?.let {
                                PushButton(
                                    text = it,
                                    onClick = presenter::plans,
                                    modifier = Modifier.testTag("subscriptionSettings.plans"),
                                    element = ElementId.OPEN_PLANS,
                                )
                            }
                            // Restore is always shown but is disabled while a restore is in
                            // progress, so this button cannot start a second one.
                            PushButton(
                                text = SubscriptionStrings.RESTORE,
                                onClick = presenter::restore,
                                modifier = Modifier.testTag("subscriptionSettings.restore"),
                                enabled = !state.restoring,
                                element = ElementId.RESTORE_PURCHASES,
                            )
                        }
                    }
                }
            }

            // The licence-key section is composed only when the StoreVoice.license flag is true at
            // composition time.
            if (StoreVoice.license) License(state, presenter)

            state.note?.let {
                // The when has no else branch, so a new SettingsNote value must be given a string
                // here before this compiles. Restore outcomes and key errors use the shared
                // SubscriptionStrings texts, and the others use settings-specific texts.
                val text = when (it) {
                    SettingsNote.RESTORED -> SubscriptionSettingsStrings.RESTORED
                    SettingsNote.RESTORE_NONE -> SubscriptionStrings.RESTORE_NONE
                    SettingsNote.RESTORE_FAILED -> SubscriptionStrings.RESTORE_FAILED
                    SettingsNote.ACTIVATED -> SubscriptionSettingsStrings.ACTIVATED
                    SettingsNote.DEACTIVATED -> SubscriptionSettingsStrings.DEACTIVATED
                    SettingsNote.DEACTIVATE_FAILED -> SubscriptionSettingsStrings.DEACTIVATE_FAILED
                    SettingsNote.KEY_NOT_FOUND -> SubscriptionStrings.KEY_NOT_FOUND
                    SettingsNote.KEY_INACTIVE -> SubscriptionStrings.KEY_INACTIVE
                    SettingsNote.KEY_LIMIT -> SubscriptionStrings.KEY_LIMIT
                    SettingsNote.KEY_UNKNOWN -> SubscriptionStrings.KEY_UNKNOWN
                    SettingsNote.KEY_FAILED -> SubscriptionStrings.KEY_FAILED
                }
                Label(
                    text = text,
                    style = Mac.type.footnote,
                    color = c.secondaryLabel,
                    modifier =
                        Modifier
                            .testTag("subscriptionSettings.note")
                            .semantics {
                                // A polite live region makes screen readers announce a changed
                                // note without interrupting current speech.
                                liveRegion = LiveRegionMode.Polite
                            },
                )
            }

            // A read-only summary adds a section that explains why purchase controls cannot be
            // used.
            if (summary.readOnly) {
                FormSection(header = SubscriptionSettingsStrings.WITHOUT_TITLE) {
                    item {
                        FormContent {
                            Label(
                                text = SubscriptionSettingsStrings.WITHOUT_BODY,
                                style = Mac.type.body,
                                color = c.secondaryLabel,
                            )
                        }
                    }
                }
            }

            // The footnote appears only for sandbox statuses.
            if (state.status.sandbox) {
                Label(
                    text = SubscriptionSettingsStrings.SANDBOX,
                    style = Mac.type.footnote,
                    color = c.secondaryLabel,
                )
            }
        }
        // The indicator tracks the same scrollState as the column and is pinned to the vertical
        // centre of the end edge.
        VerticalScrollIndicator(
            state = scrollState,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

/**
 * Shows a summary value in secondary colour, with its width capped at 360dp so long text wraps
 * instead of widening the row, and tagged for UI tests.
 */
@Composable
private fun Value(text: String, tag: String) {
    Label(
        text = text,
        style = Mac.type.body,
        color = Mac.colors.secondaryLabel,
        modifier = Modifier.widthIn(max = 360.dp).testTag(tag),
    )
}

/**
 * Tints the banner orange for the WARNING tone and blue for any other tone. The fill uses 12%
 * alpha and the border 35% alpha of that colour, while the text keeps the normal label colour for
 * contrast.
 */
@Composable
private fun Warning(warning: SummaryWarning) {
    val c = Mac.colors
    val tone = if (warning.tone == SummaryTone.WARNING) c.orange else c.blue
    val shape = RoundedCornerShape(FormDefaults.cornerRadius)
    Label(
        text = warning.text,
        style = Mac.type.body,
        color = Mac.colors.label,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(tone.copy(alpha = 0.12f), shape)
                .border(1.dp, tone.copy(alpha = 0.35f), shape)
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("subscriptionSettings.warning"),
    )
}

/**
 * Shows the licence-key entry row. The in-use row and the deactivate button depend on a licence
 * hint being present in the status.
 */
@Composable
private fun License(
    state: SubscriptionSettingsUiState,
    presenter: SubscriptionSettingsPresenter,
) {
    val hint = state.status.license
    FormSection(
        header = SubscriptionSettingsStrings.LICENSE_HEADER,
        footer = SubscriptionSettingsStrings.LICENSE_HELP,
    ) {
        if (hint != null) {
            row(SubscriptionSettingsStrings.LICENSE) {
                Value(SubscriptionSettingsStrings.licenseInUse(hint), "subscriptionSettings.license")
            }
        }
        item {
            FormContent {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Pressing submit in the field activates just as the button does, and
                    // cancelling clears the key by sending an empty string through editKey.
                    TextInput(
                        value = state.key,
                        onValueChange = presenter::editKey,
                        onSubmit = presenter::activate,
                        onCancel = { presenter.editKey("") },
                        modifier = Modifier.weight(1f).testTag("subscriptionSettings.key"),
                        placeholder = SubscriptionStrings.KEY_FIELD,
                        description = SubscriptionStrings.KEY_FIELD,
                    )
                    // The button reads as activating while a request runs, and it stays disabled
                    // until the key contains a non-whitespace character. For example, a key of
                    // three spaces leaves it disabled.
                    PushButton(
                        text = if (state.activating) SubscriptionStrings.ACTIVATING else SubscriptionStrings.ACTIVATE,
                        onClick = presenter::activate,
                        modifier = Modifier.testTag("subscriptionSettings.activate"),
                        enabled = !state.activating && state.key.isNotBlank(),
                        element = ElementId.ACTIVATE_LICENSE_KEY,
                    )
                    // Deactivation is offered only when the status reports a licence in use, and
                    // it is disabled while a deactivation runs.
                    if (hint != null) {
                        PushButton(
                            text = if (state.deactivating) {
                                SubscriptionSettingsStrings.DEACTIVATING
                            } else {
                                SubscriptionSettingsStrings.DEACTIVATE
                            },
                            onClick = presenter::deactivate,
                            modifier = Modifier.testTag("subscriptionSettings.deactivate"),
                            enabled = !state.deactivating,
                            element = ElementId.DEACTIVATE_LICENSE_KEY,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps each summary action to the element ID that its button reports. The exhaustive when means a
 * new SummaryAction needs an entry here.
 */
private val SummaryAction.element: ElementId
    get() = when (this) {
        SummaryAction.MANAGE -> ElementId.MANAGE_SUBSCRIPTION
        SummaryAction.UPDATE_PAYMENT -> ElementId.UPDATE_PAYMENT
    }
